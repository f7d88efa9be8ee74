/*
 * Robolectric tests of calls between the signed-in app and a second participant built by the Ben
 * helper. Ben has his own /calls socket and a real WebRTC peer connection. His socket handlers
 * push incoming calls, joins, leaves and offer or answer signals into blocking queues, and the
 * tests drain them in order with take. He answers or offers through await, which blocks on
 * SdpObserver callbacks until each SDP step finishes. The tests cover a video call driven through
 * the UI, a CallManager that joins a call Ben started, and how crossing offers and repeated
 * answers are dropped.
 */
package com.synetia.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.synetia.app.calls.CallManager
import com.synetia.app.calls.CallStatus
import com.synetia.app.calls.SynetiaCall
import com.synetia.app.chat.SynetiaSocket
import io.socket.client.Ack
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Launches MainActivity; rule.activity also supplies the context for WebRTC and for
     * CallManager.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until the queue has an element, then polls it. The !! holds because each queue has
     * only one consumer, the test thread, so the element cannot vanish between the check and the
     * poll.
     */
    private fun <T> take(queue: BlockingQueue<T>): T {
        rule.eventually { queue.isNotEmpty() }
        return queue.poll()!!
    }

    private fun signInAsAna() {
        // Signs in with the ANA account.
        rule.signIn(ANA, "ana-pass")
        // The conversation title appearing shows that the conversation list has loaded.
        rule.waitForText("Ana and Ben")
    }

    @Test
    fun videoCallRingsConnectsWithTheRemoteVideoAndEndsBackToTheConversation() {
        // This test drives a full video call from the UI.
        signInAsAna()
        rule.open("Ana and Ben")
        val ben = Ben()
        // Waiting for a known message makes sure the conversation screen is up before calling.
        rule.waitForText("Hi Ben!")
        rule.onNodeWithContentDescription("Video call").performClick()
        // "Ringing…" stays until another participant joins.
        rule.waitForText("Ringing…")

        // Ben joins the call whose id arrived in call:incoming, then answers the first signal he
        // receives, the app's offer.
        ben.join(take(ben.incoming).getString("id"))
        ben.answer(take(ben.signals))
        // The remote video takes the place of the status line.
        rule.eventually { listOf("Ringing…", "Connected", "Ended").none { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        // Ben's peer must receive both an audio and a video track, and at least one ICE candidate
        // from the app must reach him.
        rule.eventually { ben.remoteKinds.containsAll(listOf("audio", "video")) && ben.candidates.get() > 0 }

        // The mic and camera toggles only have to work mid-call without ending it.
        rule.onNodeWithContentDescription("Toggle mic").performClick()
        rule.onNodeWithContentDescription("Toggle camera").performClick()
        // The last clickable node is expected to end the call: Ben then receives
        // call:participant-left for u1, the signed-in user.
        rule.onAllNodes(hasClickAction()).onLast().performClick()
        assertEquals("u1", take(ben.left))
        // Ending the call returns to the conversation.
        rule.waitForText("Hi Ben!")
        // The screen's manager is cleared with its entry and leaves the shared socket.
        rule.eventually { !SynetiaSocket.calls.hasListeners("call:signal") }
    }

    @Test
    fun joinAnswersTheStartersOfferAndTheCallEndsWhenTheLastOtherLeaves() {
        // This test joins rather than starts, using a CallManager built directly.
        signInAsAna()
        val ben = Ben(video = false)
        val started = CompletableFuture<JSONObject>()
        // Ben starts an audio call in c1; the ack's first argument is the created call.
        ben.socket.emit("call:start", JSONObject().put("conversationId", "c1").put("isVideo", false), Ack { started.complete(it[0] as JSONObject) })
        // Blocks until the ack arrives.
        val callId = started.get().getString("id")
        ben.callId = callId
        // The manager is built directly with the application context, outside any screen.
        val manager = CallManager(rule.activity.applicationContext, "c1", false)
        manager.join(SynetiaCall(callId, "c1", false, ben.userId))

        // Ben offers to the user id from call:participant-joined, then applies the app's answer.
        ben.offerTo(take(ben.joined))
        ben.setRemote(SessionDescription.Type.ANSWER, take(ben.signals))
        rule.eventually { manager.status == CallStatus.CONNECTED }
        // In an audio-only call only an audio track reaches Ben.
        assertEquals(listOf("audio"), ben.remoteKinds)
        manager.toggleMic()
        // One toggle turns the mic from its initial on state to off.
        assertEquals(false, manager.isMicOn)

        // When Ben, the only other participant, leaves, the manager returns to IDLE.
        ben.socket.emit("call:leave", JSONObject().put("callId", callId))
        rule.eventually { manager.status == CallStatus.IDLE }
    }

    @Test
    fun anOfferIsDroppedUnlessStableAndAnAnswerAppliesOnlyToAPendingOffer() {
        signInAsAna()
        val ben = Ben()
        val manager = CallManager(rule.activity.applicationContext, "c1", true)
        // start places a video call, so a local video track exists right away.
        manager.start()
        // The camera track is kept so the last assertion can check that it was released.
        val camera = manager.localVideoTrack!!
        ben.join(take(ben.incoming).getString("id"))
        // The first signal Ben receives is the app's offer.
        val appOffer = take(ben.signals)

        // Ben's own offer crosses the app's: the app, waiting for its answer, drops it.
        ben.send("offer", ben.await { pc, o -> pc.createOffer(o, MediaConstraints()) }!!)
        // Ben answers the app's offer and keeps the answer so that he can send it again below.
        val answer = ben.answer(appOffer)
        rule.eventually { manager.status == CallStatus.CONNECTED }
        // A repeated answer finds nothing pending and is dropped.
        ben.send("answer", answer)
        ben.socket.emit("call:leave", JSONObject().put("callId", ben.callId))
        rule.eventually { manager.status == CallStatus.IDLE }
        // The pause and the wait for idle give any late reply time to arrive before the test
        // checks that none did.
        Thread.sleep(300)
        rule.waitForIdle()

        // No further offer or answer reached Ben: neither dropped signal got a reply. ICE
        // candidates are never queued here, so they do not count.
        assertTrue(ben.signals.isEmpty())
        // Nothing was logged under the CallManager tag, so both drops happen silently.
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("CallManager"))
        // The call's end released the local tracks.
        assertThrows(IllegalStateException::class.java) { camera.setEnabled(true) }
    }

    /** Ben's side of a call: his /calls socket and his own (stand-in) peer connection. */
    private inner class Ben(video: Boolean = true) : PeerConnection.Observer {
        /**
         * Ben's account; his user id and his /calls socket both come from this member.
         */
        private val member = Member(BEN, "ben-pass")
        val userId = member.userId
        val socket = member.socket("/calls")
        /**
         * call:incoming payloads, whose id Ben joins.
         */
        val incoming = LinkedBlockingQueue<JSONObject>()
        /**
         * User ids from call:participant-joined, used as the target of Ben's offer.
         */
        val joined = LinkedBlockingQueue<String>()
        /**
         * User ids from call:participant-left.
         */
        val left = LinkedBlockingQueue<String>()
        /**
         * Offer and answer payloads only; ICE candidates go to the counter below.
         */
        val signals = LinkedBlockingQueue<JSONObject>()
        /**
         * Only the count of candidates is checked, never their content.
         */
        val candidates = AtomicInteger()
        /**
         * onAddTrack runs on a WebRTC thread while the test thread reads this list, hence a
         * copy-on-write list.
         */
        val remoteKinds = CopyOnWriteArrayList<String>()
        /**
         * Empty until join is called or the test sets it, so anything sent before then carries an
         * empty call id.
         */
        var callId = ""
        /**
         * The target of send and onIceCandidate; each incoming signal and each offerTo replaces
         * it.
         */
        private var peerId = ""
        private val pc: PeerConnection

        init {
            // Socket handlers run on the socket's own thread and only enqueue, leaving every
            // decision to the test thread.
            socket.on("call:incoming") { incoming.add(it[0] as JSONObject) }
            socket.on("call:participant-joined") { joined.add((it[0] as JSONObject).getString("userId")) }
            socket.on("call:participant-left") { left.add((it[0] as JSONObject).getString("userId")) }
            socket.on("call:signal") {
                val signal = it[0] as JSONObject
                // Every signal overwrites peerId, so Ben always replies to whoever signalled last.
                peerId = signal.getString("fromUserId")
                val data = signal.getJSONObject("data")
                // ICE candidates are only counted; offers and answers are queued for the test to
                // apply.
                if (data.getString("type") == "ice-candidate") candidates.incrementAndGet() else signals.add(data)
            }
            // The factory must be initialized before a factory can be built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(rule.activity).createInitializationOptions())
            val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            // With no ICE servers configured, Ben gathers only local host candidates.
            pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!
            // Ben always sends audio, under the stream id "ben".
            pc.addTrack(factory.createAudioTrack("ben-audio", factory.createAudioSource(MediaConstraints())), listOf("ben"))
            // A video track is added only for video calls, so an audio-only call sends audio
            // alone.
            if (video) pc.addTrack(factory.createVideoTrack("ben-video", factory.createVideoSource(false)), listOf("ben"))
            // The constructor returns only once the socket is connected, so the test's first emit
            // cannot go out early.
            rule.eventually { socket.connected() }
        }

        /**
         * Records the call id before emitting, so later signals from Ben carry it.
         */
        fun join(id: String) {
            callId = id
            socket.emit("call:join", JSONObject().put("callId", id))
        }

        /**
         * Turns one SDP callback step into a blocking call. A create step yields the description
         * and a set step yields null, so callers use !! only after create steps. A failure reaches
         * the caller as the ExecutionException that get throws.
         */
        fun await(step: (PeerConnection, SdpObserver) -> Unit): SessionDescription? {
            val done = CompletableFuture<SessionDescription?>()
            step(pc, object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) { done.complete(sdp) }
                override fun onSetSuccess() { done.complete(null) }
                override fun onCreateFailure(error: String) { done.completeExceptionally(IllegalStateException(error)) }
                override fun onSetFailure(error: String) { done.completeExceptionally(IllegalStateException(error)) }
            })
            return done.get()
        }

        fun setRemote(type: SessionDescription.Type, data: JSONObject) {
            // Reads data.sdp.sdp, the nested shape that send writes.
            await { pc, o -> pc.setRemoteDescription(o, SessionDescription(type, data.getJSONObject("sdp").getString("sdp"))) }
        }

        /**
         * For example, send("answer", x) emits {callId, toUserId: peerId, data: {type: "answer",
         * sdp: {type: "answer", sdp: x.description}}}.
         */
        fun send(type: String, sdp: SessionDescription) {
            socket.emit("call:signal", JSONObject().put("callId", callId).put("toUserId", peerId)
                .put("data", JSONObject().put("type", type).put("sdp", JSONObject().put("type", type).put("sdp", sdp.description))))
        }

        /**
         * Sets the remote offer, creates and sets the answer, then sends it; the order matters
         * because an answer can only be created once a remote offer is set.
         */
        fun answer(offer: JSONObject): SessionDescription {
            setRemote(SessionDescription.Type.OFFER, offer)
            val answer = await { pc, o -> pc.createAnswer(o, MediaConstraints()) }!!
            await { pc, o -> pc.setLocalDescription(o, answer) }
            send("answer", answer)
            return answer
        }

        /**
         * peerId is set first because no signal from the app has arrived yet to set it.
         */
        fun offerTo(userId: String) {
            peerId = userId
            val offer = await { pc, o -> pc.createOffer(o, MediaConstraints()) }!!
            await { pc, o -> pc.setLocalDescription(o, offer) }
            send("offer", offer)
        }

        /**
         * Called on a WebRTC thread for each local candidate, which is forwarded as an
         * ice-candidate signal with its sdp, sdpMLineIndex and sdpMid.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            socket.emit("call:signal", JSONObject().put("callId", callId).put("toUserId", peerId).put("data", JSONObject()
                .put("type", "ice-candidate").put("candidate", JSONObject().put("candidate", candidate.sdp).put("sdpMLineIndex", candidate.sdpMLineIndex).put("sdpMid", candidate.sdpMid))))
        }

        /**
         * Records "audio" or "video" for each remote track that arrives.
         */
        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            remoteKinds.add(receiver.track().kind())
        }

        /**
         * None of the remaining observer callbacks is needed by these tests.
         */
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
