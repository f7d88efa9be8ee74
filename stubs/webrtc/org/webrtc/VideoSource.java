// Stand-in of org.webrtc.VideoSource for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

/** Takes what a capturer reports; frames are not produced on this host. */
public class VideoSource {
    boolean capturing;

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { capturing = success; }
            @Override public void onCapturerStopped() { capturing = false; }
            @Override public void onFrameCaptured(VideoFrame frame) { }
        };
    }
}
