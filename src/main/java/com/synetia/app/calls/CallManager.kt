/*
 * A view model that runs a mesh call over WebRTC, with a socket as its signalling channel. start
 * or join captures the local microphone and camera into localStream, then announces the call. From
 * then on, the socket handlers registered in init drive the peers. A joining participant gets an
 * offer from offerTo, incoming signals go through handleSignal, and a departure closes that peer.
 * Every peer is kept in the peers map keyed by user id and stamps its signals with callId. end
 * announces leaving and tears down local media, while onCleared removes the handlers and releases
 * the factory and EGL context.
 */
package com.synetia.app.calls

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.synetia.app.SynetiaConfig
import com.synetia.app.chat.SynetiaSocket
import io.socket.client.Ack
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * Drives a 1:1 or group call: owns the local capture (mic + camera),
 * one PeerConnection per remote participant, and the realtime call: signaling.
 *
 * Mesh topology — each participant connects to every other directly.
 */
class CallManager(
    private val appContext: Context,
    private val conversationId: String,
    private val isVideo: Boolean,
) : ViewModel() {

    /**
     * Moves IDLE to CONNECTING to RINGING in start or join, becomes CONNECTED on the first track
     * any peer reports, and goes back to IDLE in cleanup.
     */
    var status by mutableStateOf(CallStatus.IDLE)
        private set

    /** userId -> remote video track. */
    var remoteVideoTracks by mutableStateOf<Map<String, VideoTrack>>(emptyMap())
        private set

    /**
     * A plain property, not Compose state; it stays null for audio-only calls or when no camera
     * device exists.
     */
    var localVideoTrack: VideoTrack? = null
        private set

    /**
     * These flags only mirror the enabled state of the local tracks, and a toggle with no track
     * still flips the flag.
     */
    var isMicOn by mutableStateOf(true)
        private set
    var isCameraOn by mutableStateOf(true)
        private set

    /**
     * One EGL context shared by the encoder and decoder factories and the capture
     * SurfaceTextureHelper; it is released in onCleared.
     */
    val eglBase: EglBase = EglBase.create()
    /**
     * Keyed by remote user id; getOrCreatePeer keeps this at one wrapper per user.
     */
    private val peers = mutableMapOf<String, PeerConnectionWrapper>()
    /**
     * Stays null until the start ack or a join sets it; while it is null, offers, ICE candidates
     * and answers are not sent.
     */
    private var callId: String? = null

    private val factory: PeerConnectionFactory
    private var localStream: MediaStream? = null
    private var localAudioTrack: AudioTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    private val socket = SynetiaSocket.calls

    /**
     * The factory must be initialized before it is built, and it must exist before
     * registerHandlers, because any incoming event may create a peer from it.
     */
    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()

        registerHandlers()
    }

    // MARK: - Lifecycle

    fun start() {
        status = CallStatus.CONNECTING
        setupLocalMedia()

        socket.emit(
            "call:start",
            JSONObject()
                .put("conversationId", conversationId)
                .put("isVideo", isVideo),
            Ack { args ->
                val payload = args.firstOrNull() as? JSONObject ?: return@Ack
                callId = payload.optString("id")
                status = CallStatus.RINGING
            }
        )
    }

    fun join(call: SynetiaCall) {
        status = CallStatus.CONNECTING
        callId = call.id
        setupLocalMedia()

        // No ack is awaited here; the members already in the call send the offers, and this side
        // only answers them.
        socket.emit("call:join", JSONObject().put("callId", call.id))
        status = CallStatus.RINGING
    }

    fun end() {
        // If end runs before start's ack has set callId, nothing is announced and the teardown is
        // only local.
        callId?.let { socket.emit("call:leave", JSONObject().put("callId", it)) }
        cleanup()
    }

    // MARK: - Local media

    private fun setupLocalMedia() {
        val audioSource = factory.createAudioSource(MediaConstraints())
        localAudioTrack = factory.createAudioTrack("audio0", audioSource)

        val stream = factory.createLocalMediaStream("local")
        localAudioTrack?.let { stream.addTrack(it) }

        if (isVideo) {
            val enumerator = Camera2Enumerator(appContext)
            // Prefers a front-facing camera, then any camera; with none, the call goes on with
            // audio only.
            val front = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()

            front?.let { deviceName ->
                videoCapturer = enumerator.createCapturer(deviceName, null)
                val source = factory.createVideoSource(false)
                // Frames flow from the capturer through the helper's texture thread into
                // source.capturerObserver; the helper is kept so cleanup can dispose it.
                videoCapturer?.initialize(
                    SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext).also { surfaceTextureHelper = it },
                    appContext,
                    source.capturerObserver
                )
                // Requests 1280x720 at 30 fps; the capturer may choose the closest format it
                // supports.
                videoCapturer?.startCapture(1280, 720, 30)

                localVideoTrack = factory.createVideoTrack("video0", source)
                localVideoTrack?.let { stream.addTrack(it) }
            }
        }

        // Assigned only once all tracks are in, because each peer wrapper is handed localStream
        // when it is created.
        localStream = stream
    }

    // MARK: - Peers

    private fun getOrCreatePeer(peerId: String): PeerConnectionWrapper {
        // Repeated offers, answers or candidates from the same user reuse one connection instead
        // of opening another.
        peers[peerId]?.let { return it }

        // The onTrack callback records a peer's video track and marks the call connected. The
        // onIceCandidate callback relays each local candidate to that peer and drops it while
        // callId is null.
        val wrapper = PeerConnectionWrapper(
            peerId = peerId,
            factory = factory,
            iceServers = SynetiaConfig.ICE_SERVERS,
            localStream = localStream,
            onTrack = { track ->
                if (track != null) {
                    // With tracks from A already held, a track from B gives {A, B}; a second track
                    // from A replaces A's entry.
                    remoteVideoTracks = remoteVideoTracks + (peerId to track)
                }
                // An audio-only peer reports no video track, and is connected all the same.
                status = CallStatus.CONNECTED
            },
            onIceCandidate = { candidate ->
                val id = callId ?: return@PeerConnectionWrapper
                socket.emit(
                    "call:signal",
                    JSONObject()
                        .put("callId", id)
                        .put("toUserId", peerId)
                        .put(
                            "data", JSONObject()
                                .put("type", "ice-candidate")
                                .put(
                                    "candidate", JSONObject()
                                        .put("candidate", candidate.sdp)
                                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                                        .put("sdpMid", candidate.sdpMid ?: "")
                                )
                        )
                )
            }
        )
        peers[peerId] = wrapper
        return wrapper
    }

    private fun offerTo(peerId: String) {
        // Without a callId no peer is created and no offer goes out.
        val id = callId ?: return
        val wrapper = getOrCreatePeer(peerId)

        viewModelScope.launch {
            try {
                val offer = wrapper.createOffer()
                // The local description is set before the offer is sent, so that the peer's answer
                // finds this side in HAVE_LOCAL_OFFER, which handleSignal requires.
                wrapper.setLocalDescription(offer)

                socket.emit(
                    "call:signal",
                    JSONObject()
                        .put("callId", id)
                        .put("toUserId", peerId)
                        .put(
                            "data", JSONObject()
                                .put("type", "offer")
                                .put("sdp", JSONObject().put("type", "offer").put("sdp", offer.description))
                        )
                )
            } catch (e: Exception) {
                // On failure the wrapper stays in peers, so a later signal from this user reuses
                // it.
                Log.w("CallManager", "offer negotiation failed for $peerId", e)
            }
        }
    }

    /**
     * Removing an absent key leaves both collections unchanged, so an unknown or repeated user id
     * does no harm.
     */
    private fun closePeer(peerId: String) {
        peers[peerId]?.close()
        peers.remove(peerId)
        remoteVideoTracks = remoteVideoTracks - peerId
    }

    private fun cleanup() {
        // Copies the keys first, because closePeer removes entries from peers during the loop.
        peers.keys.toList().forEach(::closePeer)
        videoCapturer?.stopCapture()
        // Camera, capture thread and local tracks are released with the call; a later start sets
        // them up anew. Disposing the stream disposes the tracks it holds.
        videoCapturer?.dispose()
        videoCapturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localStream?.dispose()
        localStream = null
        localAudioTrack = null
        localVideoTrack = null
        callId = null
        status = CallStatus.IDLE
    }

    override fun onCleared() {
        // off(event) removes every listener for that event on the shared socket; only a call
        // manager listens to these. Then the factory and EGL context that init created are released.
        socket.off("call:participant-joined")
        socket.off("call:participant-left")
        socket.off("call:signal")
        factory.dispose()
        eglBase.release()
    }

    // MARK: - Controls

    fun toggleMic() {
        // The flag is flipped first and then applied, so the track always ends up with the new
        // value.
        isMicOn = !isMicOn
        localAudioTrack?.setEnabled(isMicOn)
    }

    fun toggleCamera() {
        isCameraOn = !isCameraOn
        localVideoTrack?.setEnabled(isCameraOn)
    }

    // MARK: - Signaling

    private fun registerHandlers() {
        socket.on("call:participant-joined") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // Members already in the call make the offer to a newcomer. The newcomer only answers,
            // and its peer is created on the first incoming signal. Like signals, this runs on the
            // main thread, the only thread that touches peers.
            viewModelScope.launch { offerTo(data.optString("userId")) }
        }

        // When the last peer leaves, end runs, which announces this side's own departure and tears
        // down local media.
        socket.on("call:participant-left") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            viewModelScope.launch {
                closePeer(data.optString("userId"))
                if (peers.isEmpty()) end()
            }
        }

        // Signals without a nested data object are dropped; a missing fromUserId becomes an empty
        // id.
        socket.on("call:signal") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val from = data.optString("fromUserId")
            val body = data.optJSONObject("data") ?: return@on

            viewModelScope.launch { handleSignal(body, from) }
        }
    }

    /**
     * A signal from an unknown user creates that peer here; this is how a newcomer gets its
     * connections.
     */
    private suspend fun handleSignal(data: JSONObject, fromUserId: String) {
        val wrapper = getOrCreatePeer(fromUserId)

        try {
            when (data.optString("type")) {
                "offer" -> {
                    // An offer that arrives while this side awaits an answer of its own is
                    // ignored, and the pending offer is kept.
                    if (wrapper.signalingState != PeerConnection.SignalingState.STABLE) return
                    val sdp = data.optJSONObject("sdp") ?: return
                    wrapper.setRemoteDescription(
                        SessionDescription(SessionDescription.Type.OFFER, sdp.optString("sdp"))
                    )
                    val answer = wrapper.createAnswer()
                    wrapper.setLocalDescription(answer)

                    // If callId is null here, the answer has already been applied locally but is
                    // never sent.
                    socket.emit(
                        "call:signal",
                        JSONObject()
                            .put("callId", callId ?: return)
                            .put("toUserId", fromUserId)
                            .put(
                                "data", JSONObject()
                                    .put("type", "answer")
                                    .put("sdp", JSONObject().put("type", "answer").put("sdp", answer.description))
                            )
                    )
                }
                "answer" -> {
                    // Accepted only while an offer of ours is pending; after the first answer the
                    // state leaves HAVE_LOCAL_OFFER, so a duplicate is ignored.
                    if (wrapper.signalingState != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
                    val sdp = data.optJSONObject("sdp") ?: return
                    wrapper.setRemoteDescription(
                        SessionDescription(SessionDescription.Type.ANSWER, sdp.optString("sdp"))
                    )
                }
                "ice-candidate" -> {
                    // A missing sdpMLineIndex reads as 0 through optInt.
                    val c = data.optJSONObject("candidate") ?: return
                    wrapper.addIceCandidate(
                        IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"))
                    )
                }
            }
        } catch (e: Exception) {
            // Any failure is only logged; the peer stays in the map for later signals.
            Log.w("CallManager", "signal handling failed from $fromUserId", e)
        }
    }
}
