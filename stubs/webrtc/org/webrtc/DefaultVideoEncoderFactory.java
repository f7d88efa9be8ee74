// Stand-in of org.webrtc.DefaultVideoEncoderFactory for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

/** No codecs on this host. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * The arguments are ignored, and no codec is listed, unlike the real factory, which offers
     * encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }

    @Override public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
