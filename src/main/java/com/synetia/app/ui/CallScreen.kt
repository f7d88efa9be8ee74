/*
 * Shows one call, driven by a CallManager held in the screen's back-stack entry. The manager
 * starts once when the screen first composes, and it ends when the screen leaves composition. Each
 * composition reads its tracks and flags: the first remote video track fills the screen in video
 * calls, and otherwise a status label does. A local preview sits top-right when a local track
 * exists, and a bottom row toggles mic and camera or ends the call and leaves.
 */
package com.synetia.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.synetia.app.calls.CallManager
import com.synetia.app.calls.CallStatus
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

@Composable
fun CallScreen(conversationId: String, isVideo: Boolean, navController: NavHostController) {
    val ctx = LocalContext.current
    // Kept in the screen's back-stack entry, so one manager lives for as long as that entry, even
    // if conversationId or isVideo change, and is cleared when the entry leaves; the application
    // context keeps it from holding the Activity.
    val manager = viewModel { CallManager(ctx.applicationContext, conversationId, isVideo) }

    // Keyed on Unit, so start runs once each time the screen enters composition and is not
    // relaunched by recomposition.
    LaunchedEffect(Unit) { manager.start() }
    // onDispose fires whenever the screen leaves composition, such as after the end button pops
    // the back stack, so every way out ends the call.
    DisposableEffect(Unit) { onDispose { manager.end() } }

    // Box draws its children in order, so the preview and controls below sit on top of the
    // full-screen video or label.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // remote video (first remote track)
        val remoteTrack = manager.remoteVideoTracks.values.firstOrNull()
        if (isVideo && remoteTrack != null) {
            // The factory runs only when the view is created, so the sink goes to the track
            // present at that moment; the renderer shares the manager's EGL context.
            AndroidView(
                factory = { context -> SurfaceViewRenderer(context).apply { init(manager.eglBase.eglBaseContext, null); setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); remoteTrack.addSink(this) } },
                modifier = Modifier.fillMaxSize(),
                // When the view leaves, it stops taking frames and frees its GL resources.
                onRelease = { remoteTrack.removeSink(it); it.release() }
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Audio calls always show this label; video calls show it until a remote track
                // exists.
                Text(statusLabel(manager.status), color = Color.White)
            }
        }

        // local preview PiP
        manager.localVideoTrack?.let { localTrack ->
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopEnd) {
                // A mirrored 110 by 160 dp view, inset 16 dp from the top-right corner, released
                // the same way as the remote view.
                AndroidView(
                    factory = { context -> SurfaceViewRenderer(context).apply { init(manager.eglBase.eglBaseContext, null); setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL); setMirror(true); localTrack.addSink(this) } },
                    modifier = Modifier
                        .size(width = 110.dp, height = 160.dp),
                    onRelease = { localTrack.removeSink(it); it.release() }
                )
            }
        }

        // controls
        Box(Modifier.fillMaxSize().padding(bottom = 40.dp), contentAlignment = Alignment.BottomCenter) {
            Row(verticalAlignment = Alignment.Top) {
                FloatingActionButton(onClick = { manager.toggleMic() }) {
                    Icon(if (manager.isMicOn) Icons.Filled.Mic else Icons.Filled.MicOff, contentDescription = "Toggle mic")
                }
                Spacer(Modifier.width(20.dp))
                // Audio calls leave out the camera button and its spacer, leaving two buttons 20
                // dp apart.
                if (isVideo) {
                    FloatingActionButton(onClick = { manager.toggleCamera() }) {
                        Icon(if (manager.isCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff, contentDescription = "Toggle camera")
                    }
                    Spacer(Modifier.width(20.dp))
                }
                // Ends the call before popping; popping removes the screen, so the dispose effect
                // above also calls end.
                FloatingActionButton(onClick = { manager.end(); navController.popBackStack() }, containerColor = MaterialTheme.colorScheme.error) {
                    Icon(Icons.Filled.CallEnd, contentDescription = null)
                }
            }
        }
    }
}

/**
 * The when has no else, so each new CallStatus value needs a label here before this compiles.
 */
private fun statusLabel(status: CallStatus): String = when (status) {
    CallStatus.IDLE -> "Ended"
    CallStatus.CONNECTING -> "Connecting…"
    CallStatus.RINGING -> "Ringing…"
    CallStatus.CONNECTED -> "Connected"
}
