/*
 * Starts a JDK HttpServer on a free loopback port as soon as it is built, with one root context
 * that serves every request. Each exchange is read into a Request, appended to requests, and
 * answered by the handler that on() stored under "METHOD path", or by a JSON 404 when there is
 * none. Tests register routes first and then point a client at url. route() lets a test wrap a
 * handler it already set, and close() stops the server only once.
 */
package com.bradania.latex.core

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A loopback HTTP server for the API and compile tests: answers by "METHOD path" and records every request. */
class ApiTestServer : AutoCloseable {
    /**
     * Header names are lowercased and repeated values joined with commas, so tests look headers up
     * as "authorization" or "content-type".
     */
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray)
    /**
     * An empty body is sent with no content at all; the text constructor encodes the string with
     * Kotlin's default UTF-8.
     */
    class Answer(val status: Int, val body: ByteArray = ByteArray(0), val headers: Map<String, String> = emptyMap()) {
        constructor(status: Int, text: String, headers: Map<String, String> = emptyMap()) :
            this(status, text.toByteArray(), headers)
    }

    /**
     * Holds requests in arrival order and is written from the server's thread. Tests read it by
     * index, so requests[0] is the first call a client made.
     */
    val requests = CopyOnWriteArrayList<Request>()
    private val routes = HashMap<String, (Request) -> Answer>()
    /**
     * Port 0 lets the system pick a free port; backlog 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /**
     * Read from the bound address, so it carries the port the system picked and ends without a
     * slash.
     */
    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val request = Request(
                ex.requestMethod, ex.requestURI.path,
                ex.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() },
                ex.requestBody.readBytes(),
            )
            requests.add(request)
            // Only the path takes part in the key, so a query string never changes which route
            // answers.
            val answer = routes["${request.method} ${request.path}"]?.invoke(request) ?: Answer(404, """{"error":"not_found"}""")
            answer.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            // Length -1 tells HttpServer that no body follows; otherwise the exact byte count is
            // declared.
            ex.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            if (answer.body.isNotEmpty()) ex.responseBody.use { it.write(answer.body) }
            ex.close()
        }
        server.start()
    }

    fun on(method: String, path: String, answer: (Request) -> Answer) {
        routes["$method $path"] = answer
    }

    /**
     * Throws when no route was set for the key; used to wrap a handler in a new one that calls the
     * old one.
     */
    fun route(method: String, path: String): (Request) -> Answer = routes.getValue("$method $path")

    fun paths(): List<String> = requests.map { "${it.method} ${it.path}" }

    private var closed = false

    /**
     * A second close() does nothing, so a test may close a server inside its own use block.
     */
    override fun close() {
        if (!closed) server.stop(0)
        closed = true
    }
}
