// Stand-in of org.webrtc.RtpReceiver for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
