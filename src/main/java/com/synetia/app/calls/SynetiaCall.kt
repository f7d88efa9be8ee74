package com.synetia.app.calls

// A call in progress: which conversation it belongs to, whether it has video,
// and who started it.
data class SynetiaCall(
    val id: String,
    val conversationId: String,
    val isVideo: Boolean,
    val startedBy: String,
)
