// Stand-in of org.webrtc.PeerConnectionFactory for this host, with the real JVM shapes: see PeerConnection.java.
package org.webrtc;

public class PeerConnectionFactory {
    private static volatile boolean initialized;
    private boolean disposed;

    public static class InitializationOptions {
        final android.content.Context applicationContext;

        private InitializationOptions(android.content.Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(android.content.Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final android.content.Context applicationContext;

            Builder(android.content.Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private Builder() {
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            // Ignored in this stub, like the decoder setter below; the real builder hands both
            // factories to its native engine.
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(InitializationOptions options) {
        // Only sets a flag in this stub; the real initialize loads the native library.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        // The configuration, ICE servers included, is ignored in this stub; the connection only
        // gets the observer.
        return new PeerConnection(observer);
    }

    public void dispose() {
        if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        disposed = true;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }
}
