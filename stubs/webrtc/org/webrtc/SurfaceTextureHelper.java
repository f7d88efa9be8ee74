// Stand-in of org.webrtc.SurfaceTextureHelper for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    /** No capture thread runs on this host, so there is nothing to stop. */
    public void dispose() {
    }
}
