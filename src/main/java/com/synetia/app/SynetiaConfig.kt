package com.synetia.app

/**
 * Compile-time configuration for the chat backend.
 */
object SynetiaConfig {
    const val PROFESSIONAL_BASE_URL = "https://professional.app.example"
    const val CHAT_BASE_URL = "https://chat.app.example"
    const val IDENTITY_BASE_URL = "https://identity.app.example"

    /**
     * STUN entries only; no TURN relay is listed.
     */
    val ICE_SERVERS: List<String> = listOf("stun:stun.l.google.com:19302")
}
