// Stand-in of org.webrtc.AudioTrack for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
