package com.synetia.app.chat

import com.synetia.app.SynetiaConfig
import com.synetia.app.network.ChatApi
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.OkHttpClient

// Shared Socket.IO connections, one per namespace, created on demand and
// authorized with the same session cookie as ChatApi's REST calls (sent as a
// Cookie header). io.socket.client treats a leading-slash path in the connect
// URL as a namespace.
object SynetiaSocket {
    private val sockets = mutableMapOf<String, Socket>()

    /**
     * Each path gets one cached socket, and the cookie is read only when it is first created, so a
     * new session needs resetAfterSignIn.
     */
    fun namespace(path: String): Socket = sockets.getOrPut(path) {
        val cookie = ChatApi.sessionCookieHeader()
        // plain client used for both the HTTP and the websocket transport
        val transportClient = OkHttpClient.Builder().build()
        val options = IO.Options.builder()
            .setPath("/socket.io/")
            .setTransports(arrayOf("websocket"))
            // A connection of its own, so the socket carries this cookie rather than riding on a
            // cached connection made under an earlier session.
            .setForceNew(true)
            .build()
            .apply {
                // Without a session cookie the socket still connects, just without a Cookie
                // header.
                extraHeaders = if (cookie != null) mapOf("Cookie" to listOf(cookie)) else emptyMap()
                callFactory = transportClient
                webSocketFactory = transportClient
            }
        IO.socket("${SynetiaConfig.CHAT_BASE_URL}$path", options).apply { connect() }
    }

    val calls: Socket get() = namespace("/calls")
    val chat: Socket get() = namespace("/")

    // Disconnect everything; the next access reconnects with the current
    // session cookie.
    fun resetAfterSignIn() {
        // Disconnecting before clearing keeps sockets that leave the map from staying connected.
        sockets.values.forEach { it.disconnect() }
        sockets.clear()
    }
}
