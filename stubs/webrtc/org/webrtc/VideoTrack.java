// Stand-in of org.webrtc.VideoTrack for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds its sinks; no frames flow on this host. */
public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    /**
     * A null sink is accepted in this stub; the real addSink throws IllegalArgumentException.
     */
    public void addSink(VideoSink sink) {
        checkExists();
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
