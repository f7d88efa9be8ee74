// Stand-in of org.webrtc.DefaultVideoDecoderFactory for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

/** No codecs on this host. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override public VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }

    /**
     * Empty in this stub; the real factory lists the codecs it can decode.
     */
    @Override public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
