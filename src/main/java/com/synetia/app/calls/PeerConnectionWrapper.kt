/*
 * Builds one WebRTC peer connection for a peerId, using a Unified Plan configuration built from
 * ICE server URLs, and attaches the local stream's tracks. It turns the callback-based SDP API
 * into suspend functions. Remote video and locally gathered ICE candidates go out through the
 * constructor callbacks. Callers drive negotiation: create an offer or answer, then set it
 * locally. They also apply the other side's description and candidates. As WebRTC requires, an
 * answer can be created only after the remote offer has been set.
 */
package com.synetia.app.calls

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Thin coroutine-friendly wrapper around a single WebRTC `PeerConnection`.
 * Offer/answer flows are suspendable; everything else simply delegates.
 */
class PeerConnectionWrapper(
    val peerId: String,
    factory: PeerConnectionFactory,
    iceServers: List<String>,
    localStream: MediaStream?,
    private val onTrack: (VideoTrack?) -> Unit,
    private val onIceCandidate: (IceCandidate) -> Unit,
) {
    /**
     * The connection is created in the constructor, and a null result from the factory throws
     * IllegalStateException. Each URL string becomes one ICE server with no credentials.
     */
    val connection: PeerConnection = run {
        val servers = iceServers.map { PeerConnection.IceServer.builder(it).createIceServer() }
        val config = PeerConnection.RTCConfiguration(servers).apply {
            // Unified Plan matches the per-track addTrack calls below.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // The label is needed: inside the observer, an unqualified call would resolve to
                // this override and recurse forever.
                this@PeerConnectionWrapper.onIceCandidate(candidate)
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}

            override fun onIceConnectionReceivingChange(receiving: Boolean) {}

            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}

            override fun onAddStream(stream: MediaStream) {
                // Only the first video track is reported, or null if the stream has none.
                onTrack(stream.videoTracks.firstOrNull())
            }

            override fun onRemoveStream(stream: MediaStream) {
                // Null tells the listener that remote video is gone.
                onTrack(null)
            }

            override fun onDataChannel(dataChannel: DataChannel) {}

            override fun onRenegotiationNeeded() {}

            override fun onSignalingChange(state: PeerConnection.SignalingState) {}

            override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
                // This reads the first stream's first video track rather than receiver.track. A
                // track that arrives with no stream therefore reports null.
                val track = mediaStreams.firstOrNull()?.videoTracks?.firstOrNull()
                onTrack(track)
            }
        }) ?: error("PeerConnectionFactory failed to create a connection for $peerId")
    }.also { pc ->
        localStream?.audioTracks?.forEach { pc.addTrack(it, listOf(localStream.id)) }
        // Video tracks are added after audio ones, each tagged with the local stream id so the
        // remote side groups them into one stream. A null stream adds nothing.
        localStream?.videoTracks?.forEach { pc.addTrack(it, listOf(localStream.id)) }
    }

    /**
     * This suspends until the observer fires, and empty constraints mean library defaults. A
     * failure message is rethrown as CallError.
     */
    suspend fun createOffer(): SessionDescription =
        suspendCancellableCoroutine { cont ->
            connection.createOffer(sdpObserver({ cont.resume(it) }, { cont.resumeWithException(CallError(it)) }), MediaConstraints())
        }

    /**
     * This is valid only once a remote offer has been applied via setRemoteDescription.
     */
    suspend fun createAnswer(): SessionDescription =
        suspendCancellableCoroutine { cont ->
            connection.createAnswer(sdpObserver({ cont.resume(it) }, { cont.resumeWithException(CallError(it)) }), MediaConstraints())
        }

    /**
     * Success resumes with Unit and discards whatever the observer passes.
     */
    suspend fun setLocalDescription(sdp: SessionDescription): Unit = suspendCancellableCoroutine { cont ->
        connection.setLocalDescription(
            sdpObserver({ cont.resume(Unit) }, { cont.resumeWithException(CallError(it)) }),
            sdp
        )
    }

    suspend fun setRemoteDescription(sdp: SessionDescription): Unit = suspendCancellableCoroutine { cont ->
        connection.setRemoteDescription(
            sdpObserver({ cont.resume(Unit) }, { cont.resumeWithException(CallError(it)) }),
            sdp
        )
    }

    /**
     * The candidate is handed over immediately, with no suspension and no check of the outcome.
     */
    fun addIceCandidate(candidate: IceCandidate) {
        connection.addIceCandidate(candidate)
    }

    /**
     * The state is read from the native connection on every access.
     */
    val signalingState: PeerConnection.SignalingState
        get() = connection.signalingState()

    fun close() {
        connection.close()
    }

    /**
     * One observer serves both the create and set operations, routing the four callbacks into a
     * single success and failure pair.
     */
    private fun sdpObserver(
        onSuccess: (SessionDescription) -> Unit,
        onFailure: (String) -> Unit,
    ) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onSuccess(sdp)
        // Set callbacks carry no description. The set methods ignore this argument and resume with
        // Unit.
        override fun onSetSuccess() = onSuccess(SessionDescription(SessionDescription.Type.OFFER, ""))
        override fun onCreateFailure(error: String) = onFailure(error)
        // Both create and set failures reach the caller's onFailure, which turns them into
        // CallError.
        override fun onSetFailure(error: String) = onFailure(error)
    }
}
