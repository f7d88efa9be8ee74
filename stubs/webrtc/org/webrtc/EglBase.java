// Stand-in of org.webrtc.EglBase for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        // No EGL context is made in this stub, unlike the real create; the native handle is 0.
        Context context = () -> 0L;
        return new EglBase() {
            private boolean released;

            @Override public Context getEglBaseContext() {
                return context;
            }

            @Override public void release() {
                if (released) throw new RuntimeException("This object has been released");
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
