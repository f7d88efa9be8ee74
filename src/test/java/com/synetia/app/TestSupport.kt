/*
 * Gives the Compose tests shared steps that find nodes by their shown text: waiting for a text,
 * tapping it, signing in and sending a message, all built on eventually. Member signs a second
 * user in over HTTP: first at identity, then a minted token is exchanged at chat. It keeps the
 * chat cookie to open Socket.IO connections as that user. sendMessage needs a conversation already
 * open, and signIn only taps the button, so callers wait for the next screen.
 */
package com.synetia.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.socket.client.IO
import io.socket.client.Socket
import java.net.CookieManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.JavaNetCookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper

// Seeded users of stubs/server/seed.json.
const val ANA = "ana@synetia.test"
const val BEN = "ben@synetia.test"

/** The rule's waitUntil, also running what other threads posted to the main looper meanwhile. */
fun ComposeTestRule.eventually(condition: () -> Boolean) = waitUntil(20_000) {
    // The 20_000 is in milliseconds; on timeout waitUntil throws ComposeTimeoutException.
    ShadowLooper.idleMainLooper()
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    eventually { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for the text, then taps it. */
fun ComposeTestRule.open(text: String) {
    waitForText(text)
    // This needs exactly one node with the text; the wait above also passes with several matches,
    // and then the click fails.
    onNodeWithText(text).performClick()
}

/** Types a message into the open conversation, sends it and waits for it to come back. */
fun ComposeTestRule.sendMessage(text: String) {
    onNodeWithText("Message").performTextInput(text)
    onNodeWithText("Send").performClick()
    waitForText(text)
}

fun ComposeTestRule.signIn(email: String, password: String) {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("Sign in").performClick()
}

/** Another member's client: signed in at identity and chat with its own cookies, as the app does. */
class Member(email: String, password: String) {
    private val client = OkHttpClient.Builder().cookieJar(JavaNetCookieJar(CookieManager())).build()
    val userId: String
    private val cookie: String

    init {
        call("${SynetiaConfig.IDENTITY_BASE_URL}/api/auth/login", JSONObject().put("email", email).put("password", password))
        val token = call("${SynetiaConfig.IDENTITY_BASE_URL}/api/auth/mint?app=chat", null).getString("identityToken")
        userId = call("${SynetiaConfig.CHAT_BASE_URL}/api/auth/exchange", JSONObject().put("identityToken", token)).getString("userId")
        // The socket client does not use this OkHttp jar, so the chat cookies are copied out once
        // as a Cookie header value.
        cookie = client.cookieJar.loadForRequest(SynetiaConfig.CHAT_BASE_URL.toHttpUrl()).joinToString("; ") { "${it.name}=${it.value}" }
    }

    private fun call(url: String, body: JSONObject?): JSONObject {
        val request = Request.Builder().url(url)
        if (body != null) request.post(body.toString().toRequestBody("application/json".toMediaType()))
        // The HTTP status is not checked: any reply is read as JSON and must hold a data object,
        // or this throws.
        client.newCall(request.build()).execute().use { return JSONObject(it.body!!.string()).getJSONObject("data") }
    }

    fun socket(namespace: String): Socket {
        // forceNew gives each socket its own connection, and the WebSocket-only transport means
        // the handshake itself carries the Cookie header.
        val options = IO.Options.builder().setForceNew(true).setTransports(arrayOf("websocket")).setExtraHeaders(mapOf("Cookie" to listOf(cookie))).build()
        return IO.socket("${SynetiaConfig.CHAT_BASE_URL}$namespace", options).connect()
    }
}
