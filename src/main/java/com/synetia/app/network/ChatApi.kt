/*
 * Talks to the chat service over HTTP, running each call on the IO dispatcher. The two list calls
 * each build a GET, run it synchronously on the app's shared client, decode the body as an
 * Envelope, and then either return its data or throw ApiException with a displayable message. The
 * token exchange posts JSON and hands the request to IdentityApi.execute instead.
 * sessionCookieHeader reads the chat_session cookie back from the app's cookie store.
 */
package com.synetia.app.network

import com.synetia.app.SynetiaApp
import com.synetia.app.SynetiaConfig
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Types
import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ChatApi {

    @JsonClass(generateAdapter = true)
    data class ExchangeResponse(
        val userId: String,
        val email: String,
        val name: String?,
    )

    @JsonClass(generateAdapter = true)
    data class Message(
        val id: String,
        val body: String,
        val senderId: String,
        val createdAt: String,
    )

    @JsonClass(generateAdapter = true)
    data class Conversation(
        val id: String,
        val title: String?,
        val isGroup: Boolean,
        val messages: List<Message>,
    ) {
        /**
         * Null for an empty list; it takes the first message in the order received, not reversed
         * as listMessages does.
         */
        val lastMessageBody: String? get() = messages.firstOrNull()?.body
    }

    /**
     * Exchanges an identity token at the chat service; the body field
     * is `identityToken`.
     */
    suspend fun exchange(identityToken: String): ExchangeResponse = withContext(Dispatchers.IO) {
        // Produces a one-entry JSON object, e.g. {"identityToken":"abc"}.
        val body = moshi
            .adapter<Map<String, String>>(Map::class.java)
            .toJson(mapOf("identityToken" to identityToken))
        val req = Request.Builder()
            .url("${SynetiaConfig.CHAT_BASE_URL}/api/auth/exchange")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Status checks and decoding happen inside IdentityApi.execute, not in the code here.
        IdentityApi.execute(req, ExchangeResponse::class.java)
    }

    suspend fun listConversations(): List<Conversation> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("${SynetiaConfig.CHAT_BASE_URL}/api/conversations").get().build()
        // The nested generic type is built by hand because Envelope<List<Conversation>> is erased
        // at runtime.
        val adapter = moshi.adapter<Envelope<List<Conversation>>>(
            Types.newParameterizedType(Envelope::class.java, Types.newParameterizedType(List::class.java, Conversation::class.java))
        )
        SynetiaApp.instance.httpClient.newCall(req).execute().use {
            // A missing body becomes empty text, which Moshi rejects with an IOException, so it
            // counts as unparseable.
            val raw = it.body?.string().orEmpty()
            // Parsing runs before the status check, so a non-2xx JSON null body reports this
            // message, not the status code. A body that isn't JSON fails on its status if that
            // failed, else gets this message too.
            val parsed = try { adapter.fromJson(raw) } catch (_: IOException) {
                if (it.isSuccessful) null else throw ApiException("Request failed (${it.code}).")
            } ?: throw ApiException("The server sent back something unexpected. Try again.")
            // Success needs a 2xx status, ok exactly true and data present; e.g. status 500 with
            // {"ok":true} throws "Request failed (500).", and
            // {"ok":false,"error":{"message":"Denied"}} throws "Denied".
            if (!it.isSuccessful || parsed.ok != true || parsed.data == null) {
                throw ApiException(parsed.error?.message ?: "Request failed (${it.code}).")
            }
            // Non-null here by smart cast from the check above.
            parsed.data
        }
    }

    suspend fun listMessages(conversationId: String): List<Message> = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("${SynetiaConfig.CHAT_BASE_URL}/api/conversations/$conversationId/messages").get().build()
        val adapter = moshi.adapter<Envelope<List<Message>>>(
            Types.newParameterizedType(Envelope::class.java, Types.newParameterizedType(List::class.java, Message::class.java))
        )
        SynetiaApp.instance.httpClient.newCall(req).execute().use {
            val raw = it.body?.string().orEmpty()
            // Same decoding and failure rules as listConversations.
            val parsed = try { adapter.fromJson(raw) } catch (_: IOException) {
                if (it.isSuccessful) null else throw ApiException("Request failed (${it.code}).")
            } ?: throw ApiException("The server sent back something unexpected. Try again.")
            if (!it.isSuccessful || parsed.ok != true || parsed.data == null) {
                throw ApiException(parsed.error?.message ?: "Request failed (${it.code}).")
            }
            // Flips the server's order, e.g. [m3, m2, m1] is returned as [m1, m2, m3].
            parsed.data.reversed()
        }
    }

    /** Returns the chat_session cookie value as a Cookie header string, or null. */
    fun sessionCookieHeader(): String? {
        // The store returns cookies matching the chat base URL; if none is stored, the result is
        // null.
        val cookies = SynetiaApp.instance.cookieManager.cookieStore.get(URI(SynetiaConfig.CHAT_BASE_URL))
        val session = cookies.firstOrNull { it.name == "chat_session" }
        // E.g. a chat_session cookie with value abc gives "chat_session=abc".
        return session?.let { "${it.name}=${it.value}" }
    }
}
