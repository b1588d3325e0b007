// Stand-in plumbing: the few HTTP helpers the loopback stand-ins (CompileService, AccountApi)
// share. They run on the JDK's com.sun.net.httpserver; nothing here is part of the app.
package com.bradania.latex.stubs

import com.bradania.latex.core.jsonObjectOf
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A server on the loopback address only; [port] 0 takes a free port. Every request goes to
 * [handle]; an exception it throws answers 500.
 */
internal fun loopbackServer(port: Int, handle: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        exchange.use {
            try {
                handle(it)
            } catch (e: Exception) {
                System.err.println("[stub] ${it.requestMethod} ${it.requestURI.path}: $e")
                runCatching { it.reply(500, JsonObject(mapOf("error" to JsonPrimitive("internal")))) }
            }
        }
    }
    server.executor = Executors.newFixedThreadPool(8)
    return server
}

/** `http://<loopback>:<port>` of a started [HttpServer]. */
internal val HttpServer.url: String
    get() = "http://" + InetAddress.getLoopbackAddress().hostAddress.let { if (':' in it) "[$it]" else it } +
        ":" + address.port

/** The request body as a JSON object; null when it is empty or not an object. */
internal fun HttpExchange.jsonBody(): JsonObject? = jsonObjectOf(requestBody.readBytes())

/** The token of an `Authorization: Bearer …` header. */
internal fun HttpExchange.bearer(): String? =
    requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()

/** Answers [status] with [body] as JSON, or with no body at all when [body] is null. */
internal fun HttpExchange.reply(status: Int, body: JsonObject?) {
    if (body == null) {
        sendResponseHeaders(status, -1)
        return
    }
    replyBytes(status, body.toString().toByteArray(Charsets.UTF_8), "application/json")
}

/** Answers [status] with [bytes] of [contentType]. */
internal fun HttpExchange.replyBytes(status: Int, bytes: ByteArray, contentType: String) {
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) }
}
