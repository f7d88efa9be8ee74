// Stand-in of org.webrtc.AudioSource for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
