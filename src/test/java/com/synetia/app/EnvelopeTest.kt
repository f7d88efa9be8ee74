/*
 * Checks the response-envelope rules that both IdentityApi.execute and ProfessionalApi's private
 * getList apply. A local HttpServer answers each request with one case's status and body, chosen
 * by the path "/object/i" or "/list/i". Both calls must fail with an ApiException carrying the
 * server's message, or "Request failed" with the status, or a generic message when the body is not
 * an object. getList is reached by reflection, which wraps what it throws.
 */
package com.synetia.app

import com.sun.net.httpserver.HttpServer
import com.synetia.app.network.ApiException
import com.synetia.app.network.EmptyResponse
import com.synetia.app.network.IdentityApi
import com.synetia.app.network.ProfessionalApi
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The envelope rules that every call rests on, for IdentityApi.execute and ProfessionalApi's getList. */
@RunWith(RobolectricTestRunner::class)
class EnvelopeTest {
    // status, body (DATA stands for an object for execute and a list for getList), the message.
    private val cases = listOf(
        Triple(500, """{"ok":false,"error":{"message":"Boom"}}""", "Boom"),
        Triple(404, """{"ok":true,"data":DATA}""", "Request failed (404)."),
        Triple(200, """{"ok":false,"data":DATA}""", "Request failed (200)."),
        Triple(200, """{"data":DATA}""", "Request failed (200)."),
        Triple(200, """{"ok":true}""", "Request failed (200)."),
        Triple(200, "null", "The server sent back something unexpected. Try again."),
    )

    @Test
    fun failuresCarryTheServersMessageOrTheStatus() {
        // Port 0 makes the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (kind, index) = exchange.requestURI.path.split("/").takeLast(2)
            val (status, body) = cases[index.toInt()]
            // For example, case 1 with kind list becomes {"ok":true,"data":[]}.
            val bytes = body.replace("DATA", if (kind == "list") "[]" else "{}").toByteArray()
            // The length is taken from the encoded bytes, not from the string.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // getList(String, Class) is private, so it is looked up and opened by reflection.
        val getList = ProfessionalApi::class.java.getDeclaredMethod("getList", String::class.java, Class::class.java)
        getList.isAccessible = true
        try {
            cases.forEachIndexed { index, (_, _, message) ->
                val execute = assertThrows(ApiException::class.java) {
                    IdentityApi.execute(Request.Builder().url("$base/object/$index").build(), EmptyResponse::class.java)
                }
                assertEquals(message, execute.message)
                // Reflection wraps whatever getList throws, so the ApiException is read from the
                // cause.
                val list = assertThrows(InvocationTargetException::class.java) {
                    getList.invoke(ProfessionalApi, "$base/list/$index", ProfessionalApi.Job::class.java)
                }
                assertEquals(message, (list.cause as ApiException).message)
            }
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0)
        }
    }
}
