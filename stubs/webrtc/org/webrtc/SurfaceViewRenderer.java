// Stand-in of org.webrtc.SurfaceViewRenderer for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;

/** A view that a track takes as its sink; with no frames here it shows a dark placeholder. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
    }

    public void setMirror(boolean mirror) {
        // Flips the whole view with scaleX in this stub, while the real renderer mirrors only the
        // drawn frames.
        setScaleX(mirror ? -1f : 1f);
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    /** No GL resources are held on this host. */
    public void release() {
    }

    @Override public void onFrame(VideoFrame frame) {
    }
}
