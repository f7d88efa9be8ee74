// Stand-in of org.webrtc.MediaStreamTrack for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always returns true in this stub; the real one returns the native result.
     */
    public boolean setEnabled(boolean enable) {
        checkExists();
        enabled = enable;
        return true;
    }

    public void dispose() {
        checkExists();
        disposed = true;
    }

    void checkExists() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
