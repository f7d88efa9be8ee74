// Stand-in of org.webrtc.MediaStream for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /** Disposes the tracks it holds. */
    public void dispose() {
        audioTracks.forEach(MediaStreamTrack::dispose);
        videoTracks.forEach(MediaStreamTrack::dispose);
        audioTracks.clear();
        videoTracks.clear();
    }

    public String getId() {
        return id;
    }
}
