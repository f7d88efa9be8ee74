package com.synetia.app

/**
 * Configuration for the backends. A system property `synetia.NAME` (identity, chat, professional)
 * points a base URL elsewhere, e.g. at a stand-in server on this machine.
 */
object SynetiaConfig {
    val PROFESSIONAL_BASE_URL = setting("professional", "https://professional.app.example")
    val CHAT_BASE_URL = setting("chat", "https://chat.app.example")
    val IDENTITY_BASE_URL = setting("identity", "https://identity.app.example")

    /**
     * STUN entries only; no TURN relay is listed.
     */
    val ICE_SERVERS: List<String> = listOf("stun:stun.l.google.com:19302")

    private fun setting(name: String, default: String): String = System.getProperty("synetia.$name") ?: default
}
