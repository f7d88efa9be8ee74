// Stand-in of org.webrtc.EglBase for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        Context context = () -> 0L;
        return () -> context;
    }

    Context getEglBaseContext();
}
