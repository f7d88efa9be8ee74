// Stand-in of org.webrtc.RtpSender for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

import java.util.List;

public class RtpSender {
    private final MediaStreamTrack track;
    private final List<String> streams;

    RtpSender(MediaStreamTrack track, List<String> streams) {
        this.track = track;
        this.streams = streams;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public List<String> getStreams() {
        return streams;
    }
}
