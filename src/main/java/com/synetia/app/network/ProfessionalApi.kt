package com.synetia.app.network

import com.synetia.app.SynetiaApp
import com.synetia.app.SynetiaConfig
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/** Typed client for the Professional backend. */
object ProfessionalApi {

    @JsonClass(generateAdapter = true)
    data class ExchangeResponse(val userId: String, val email: String?)

    /** Exchanges an identity token with the Professional backend. */
    suspend fun exchange(identityToken: String): ExchangeResponse = withContext(Dispatchers.IO) {
        val json = moshi.adapter(Map::class.java)
            .toJson(mapOf("identityToken" to identityToken))
        val request = Request.Builder()
            .url("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/auth/exchange")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        IdentityApi.execute(request, ExchangeResponse::class.java)
    }

    // ─── Profile ────────────────────────────────────────────────────────────────

    @JsonClass(generateAdapter = true)
    data class Profile(
        val userId: String,
        val handle: String,
        val displayName: String,
        val headline: String?,
        val about: String?,
        val skills: List<String>,
        val openToWork: Boolean,
    )

    /** The signed-in user's own profile, or null when the envelope carries no data. */
    suspend fun getMyProfile(): Profile? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/profiles/me").get().build()
        SynetiaApp.instance.httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException("Request failed (${response.code}).")
            }
            // The envelope type is built at runtime, so Moshi resolves `Envelope<Profile>` from
            // this parameterized type rather than from the generic argument.
            val type = Types.newParameterizedType(Envelope::class.java, Profile::class.java)
            val env = moshi.adapter<Envelope<Profile?>>(type).fromJson(raw)
                ?: throw ApiException("The server sent back something unexpected. Try again.")
            // Only the HTTP status is checked here, so an envelope without `data` gives null
            // instead of an error.
            env.data
        }
    }

    // ─── Feed ───────────────────────────────────────────────────────────────────

    @JsonClass(generateAdapter = true)
    data class Like(val userId: String)

    @JsonClass(generateAdapter = true)
    data class Post(
        val id: String,
        val authorId: String,
        val authorName: String?,
        val title: String?,
        val body: String,
        val createdAt: String,
        val likes: List<Like>,
    )

    /** The feed posts. */
    suspend fun listFeed(): List<Post> = withContext(Dispatchers.IO) {
        getList("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/posts", Post::class.java)
    }

    /** Publishes a new public, non-draft post. */
    suspend fun createPost(body: String): EmptyResponse = withContext(Dispatchers.IO) {
        // The map adapter writes `isDraft` as a JSON boolean, not a string.
        val json = moshi.adapter(Map::class.java)
            .toJson(mapOf("body" to body, "visibility" to "public", "isDraft" to false))
        val request = Request.Builder()
            .url("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/posts")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        IdentityApi.execute(request, EmptyResponse::class.java)
    }

    /** Sends a like for the post [id]. */
    suspend fun likePost(id: String): EmptyResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/posts/$id/like")
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        IdentityApi.execute(request, EmptyResponse::class.java)
    }

    // ─── Connections ────────────────────────────────────────────────────────────

    @JsonClass(generateAdapter = true)
    data class Connection(
        val id: String,
        val requesterId: String,
        val recipientId: String,
        val status: String,
        val message: String?,
        val createdAt: String,
    )

    /** The current user's connections. */
    suspend fun listConnections(): List<Connection> = withContext(Dispatchers.IO) {
        getList("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/connections", Connection::class.java)
    }

    /** Requests a connection with [handle]'s owner. */
    suspend fun sendConnectionRequest(handle: String): EmptyResponse = withContext(Dispatchers.IO) {
        val json = moshi.adapter(Map::class.java).toJson(mapOf("handle" to handle))
        val request = Request.Builder()
            .url("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/connections/requests")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        IdentityApi.execute(request, EmptyResponse::class.java)
    }

    // ─── Jobs ───────────────────────────────────────────────────────────────────

    @JsonClass(generateAdapter = true)
    data class Job(
        val id: String,
        val title: String,
        val companyName: String,
        val location: String?,
        val workModel: String,
        val jobType: String,
    )

    /** The jobs board listing. */
    suspend fun listJobs(): List<Job> = withContext(Dispatchers.IO) {
        getList("${SynetiaConfig.PROFESSIONAL_BASE_URL}/api/jobs", Job::class.java)
    }

    /** GETs a Professional list endpoint and unwraps its `data: [...]` envelope. */
    private fun <T> getList(url: String, itemType: Class<T>): List<T> {
        val request = Request.Builder().url(url).get().build()
        // Types are nested from the inside out. For `Post` this builds `List<Post>`, and the
        // envelope type below wraps it into `Envelope<List<Post>>`.
        val listType = Types.newParameterizedType(List::class.java, itemType)
        // `execute()` blocks, which is why every caller runs this inside `Dispatchers.IO`. `use`
        // closes the response on both return and throw.
        SynetiaApp.instance.httpClient.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The body is decoded before the status is checked, so a failed request can surface
            // the server's own `error.message`.
            val type = Types.newParameterizedType(Envelope::class.java, listType)
            // A body that isn't JSON (an HTML error page, or nothing) fails on its status if that
            // failed, else gets the generic message.
            val env = try {
                moshi.adapter<Envelope<List<T>?>>(type).fromJson(raw)
            } catch (_: IOException) {
                if (response.isSuccessful) null else throw ApiException("Request failed (${response.code}).")
            } ?: throw ApiException("The server sent back something unexpected. Try again.")
            // `ok` must be exactly true, so a missing `ok` counts as failure. An absent `data`
            // list is also an error, never an empty list.
            if (!response.isSuccessful || env.ok != true || env.data == null) {
                throw ApiException(env.error?.message ?: "Request failed (${response.code}).")
            }
            return env.data
        }
    }

    /**
     * Reads the `*_session` cookie the app holds for the Professional host, in
     * the `Cookie` request-header form ("name=value"). Returns null when there is
     * no Professional session to replay.
     */
    @Throws(URISyntaxException::class)
    fun sessionCookieHeader(): String? {
        // This can throw `URISyntaxException`, which is why the method is declared `@Throws` for
        // Java callers.
        val uri = URI(SynetiaConfig.PROFESSIONAL_BASE_URL)
        val cookies = SynetiaApp.instance.cookieManager.cookieStore
        // Only cookies the store matches to this host are considered. If several names end in
        // `_session`, the first in store order wins.
        val session = cookies[uri].firstOrNull { it.name.endsWith("_session") } ?: return null
        // Only the name and value are emitted. Attributes such as path or expiry are not part of a
        // `Cookie` request header.
        return "${session.name}=${session.value}"
    }
}
