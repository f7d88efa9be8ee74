package com.synetia.app.network

import com.synetia.app.SynetiaApp
import com.synetia.app.SynetiaConfig
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

// Moshi with Kotlin support, used for request bodies and envelope parsing.
val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

/**
 * Identity calls: email + password sign-in and minting per-app identity tokens.
 *
 * Response envelope: `{ ok:true, data:{...} }` / `{ ok:false, error:{message} }`.
 * Errors read the envelope's `error.message`.
 */
object IdentityApi {

    @JsonClass(generateAdapter = true)
    data class LoginResponse(val userId: String, val email: String)

    @JsonClass(generateAdapter = true)
    data class MintResponse(val identityToken: String)

    /** Sign in with email + password. */
    suspend fun login(email: String, password: String): LoginResponse = withContext(Dispatchers.IO) {
        /**
         * Serialises to a JSON object of the form {"email": ..., "password": ...}.
         */
        val body = moshi.adapter(Map::class.java)
            .toJson(mapOf("email" to email, "password" to password))
        val request = Request.Builder()
            .url("${SynetiaConfig.IDENTITY_BASE_URL}/api/auth/login")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        execute(request, LoginResponse::class.java)
    }

    /** Mint an identity token for the signed-in user, scoped to the given app. */
    suspend fun mint(app: String): MintResponse = withContext(Dispatchers.IO) {
        // addQueryParameter percent-encodes the app value, so any string is carried intact.
        val url = "${SynetiaConfig.IDENTITY_BASE_URL}/api/auth/mint".toHttpUrl().newBuilder()
            .addQueryParameter("app", app)
            .build()
        val request = Request.Builder().url(url).get().build()
        execute(request, MintResponse::class.java)
    }

    // Unwrap the envelope; on failure throw ApiException with the server's message,
    // otherwise return data.
    fun <T> execute(request: Request, type: Class<T>): T {
        // use closes the response even when parsing or the checks below throw.
        SynetiaApp.instance.httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Envelope is generic, so its adapter needs a type built at runtime, e.g.
            // Envelope<LoginResponse> for login.
            val parsedType = Types.newParameterizedType(Envelope::class.java, type)
            // fromJson returns null for a literal JSON null body, which gets the generic message. A
            // body that isn't JSON (an HTML error page, or nothing) fails on its status if that
            // failed, else gets the generic message too.
            val parsed = try {
                moshi.adapter<Envelope<T>>(parsedType).fromJson(raw)
            } catch (_: IOException) {
                if (response.isSuccessful) null else throw ApiException("Request failed (${response.code}).")
            } ?: throw ApiException("The server sent back something unexpected. Try again.")
            // A non-2xx status, ok missing or false, or absent data all fail. The server's message
            // wins, else the status code, e.g. "Request failed (500)."
            if (!response.isSuccessful || parsed.ok != true || parsed.data == null) {
                throw ApiException(parsed.error?.message ?: "Request failed (${response.code}).")
            }
            return parsed.data
        }
    }
}
