// Stand-in of org.webrtc.Camera2Enumerator for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

import android.content.Context;

/** One front-facing camera, "front", whose capturer reports to its observer. */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {
    }

    /**
     * One fixed name in this stub; the real enumerator lists the device's cameras.
     */
    public String[] getDeviceNames() {
        return new String[] {"front"};
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.equals("front");
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private CapturerObserver observer;

            @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
                observer = capturerObserver;
            }

            @Override public void startCapture(int width, int height, int framerate) {
                // Reports success at once in this stub; no camera is opened.
                observer.onCapturerStarted(true);
            }

            @Override public void stopCapture() {
                observer.onCapturerStopped();
            }

            @Override public void changeCaptureFormat(int width, int height, int framerate) { }

            @Override public void dispose() { }

            @Override public boolean isScreencast() {
                return false;
            }

            // Ignored in this stub: the handler is never called, unlike the real capturer, which
            // reports the switch to it.
            @Override public void switchCamera(CameraSwitchHandler handler) { }

            @Override public void switchCamera(CameraSwitchHandler handler, String name) { }
        };
    }
}
