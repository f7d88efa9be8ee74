// Stand-in of org.webrtc for this host (stubs/webrtc). The served library (stream-webrtc-android)
// carries its engine, camera and renderer as Android native code only, so these classes replace
// the members the app calls, with the real JVM shapes, and are compiled ahead of the real library
// on the test and start class path. They do the signalling work for real: an offer or answer is
// SDP text listing the local tracks, descriptions follow the signalling states, the tracks that a
// remote description lists are reported through the observer, and host ICE candidates follow a
// local description. No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(List.of(uri));
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    // Callbacks come from one signalling thread, as from the real engine.
    private static final ScheduledExecutorService SIGNALING = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static int nextPort = 50000;

    private final Observer observer;
    private final String sessionId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final List<String> remoteTrackIds = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private volatile SignalingState state = SignalingState.STABLE;
    private boolean gathered;
    private SessionDescription remoteDescription;
    private int version;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        return sender;
    }

    /**
     * The constraints are ignored in this stub, as they are in createAnswer; the real engine
     * applies them to the description it makes.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (state == SignalingState.CLOSED) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describeLocalTracks()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (state != SignalingState.HAVE_REMOTE_OFFER) sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + state);
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describeLocalTracks()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        SIGNALING.execute(() -> {
            SignalingState next = next(description.type, SignalingState.HAVE_LOCAL_OFFER, SignalingState.HAVE_REMOTE_OFFER);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + description.type.canonicalForm() + " sdp: Called in wrong state: " + state);
                return;
            }
            changeState(next);
            sdpObserver.onSetSuccess();
            gatherCandidates();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        SIGNALING.execute(() -> {
            SignalingState next = next(description.type, SignalingState.HAVE_REMOTE_OFFER, SignalingState.HAVE_LOCAL_OFFER);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type.canonicalForm() + " sdp: Called in wrong state: " + state);
                return;
            }
            remoteDescription = description;
            changeState(next);
            addRemoteTracks(description.description);
            sdpObserver.onSetSuccess();
        });
    }

    /**
     * Only stores the candidate in this stub; the real engine checks connectivity with it, and no
     * ICE connection state is ever reported here.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || state == SignalingState.CLOSED) return false;
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
        return true;
    }

    public SignalingState signalingState() {
        return state;
    }

    public void close() {
        changeState(SignalingState.CLOSED);
    }

    // An offer applies from STABLE (or replaces a pending one of its own side); an answer applies
    // only while the other side's offer is pending. Null where the state forbids it.
    private SignalingState next(SessionDescription.Type type, SignalingState ownOffer, SignalingState otherOffer) {
        if (type == SessionDescription.Type.OFFER && (state == SignalingState.STABLE || state == ownOffer)) return ownOffer;
        if (type == SessionDescription.Type.ANSWER && state == otherOffer) return SignalingState.STABLE;
        return null;
    }

    private void changeState(SignalingState next) {
        if (state == next) return;
        state = next;
        observer.onSignalingChange(next);
    }

    private String describeLocalTracks() {
        // The text carries only the m, mid, direction and msid lines for each sender, with no ICE
        // credentials, fingerprints or codec lines as real SDP has.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int mid = 0; mid < senders.size(); mid++) {
            MediaStreamTrack track = senders.get(mid).track();
            List<String> streams = senders.get(mid).getStreams();
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF ").append(track instanceof AudioTrack ? "111" : "96").append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append("a=sendrecv\r\n")
                .append("a=msid:").append(streams.isEmpty() ? "-" : streams.get(0)).append(' ').append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }

    private void addRemoteTracks(String sdp) {
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) kind = line.substring(2).split(" ")[0];
            if (!line.startsWith("a=msid:") || kind == null) continue;
            String[] ids = line.substring(7).split(" ");
            if (ids.length < 2 || remoteTrackIds.contains(ids[1])) continue;
            remoteTrackIds.add(ids[1]);
            MediaStream stream = remoteStreams.computeIfAbsent(ids[0], MediaStream::new);
            MediaStreamTrack track;
            if (kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND)) stream.addTrack((VideoTrack) (track = new VideoTrack(ids[1])));
            else stream.addTrack((AudioTrack) (track = new AudioTrack(ids[1])));
            observer.onAddTrack(new RtpReceiver(track), new MediaStream[] {stream});
        }
    }

    // One host candidate per media section, once, after a short gathering time.
    private void gatherCandidates() {
        if (gathered) return;
        gathered = true;
        // No ICE gathering state is reported in this stub, unlike the real engine.
        SIGNALING.schedule(() -> {
            if (state == SignalingState.CLOSED) return;
            for (int mid = 0; mid < senders.size(); mid++) {
                int port;
                synchronized (PeerConnection.class) {
                    port = nextPort++;
                }
                // Every candidate is a loopback host address with a port from one counter shared
                // by all connections; the real engine gathers the device's own addresses and those
                // reached through the ICE servers.
                observer.onIceCandidate(new IceCandidate(String.valueOf(mid), mid,
                    "candidate:" + (mid + 1) + " 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
            }
        }, 50, TimeUnit.MILLISECONDS);
    }
}
