package com.bradania.latex.core.ai

import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.SecretStore
import com.bradania.latex.core.SettingsStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** Settings kept in a map, as the platform store would keep them. */
class MemorySettings : SettingsStore {
    val values = HashMap<String, String>()
    override fun string(key: String): String? = values[key]
    override fun putString(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}

/** Secrets kept in a map, as the keychain would keep them. */
class MemorySecrets : SecretStore {
    val values = HashMap<String, String>()
    override fun get(name: String): String? = values[name]
    override fun put(name: String, value: String) { values[name] = value }
    override fun remove(name: String) { values.remove(name) }
}

/** The loopback address the test servers listen on. */
val loopback: String get() = InetAddress.getLoopbackAddress().hostAddress

/** An HTTP server on a free loopback port; [handle] answers every request. */
fun loopbackServer(handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use(handle) }
        start()
    }

/** `http://host:port` of a loopback server. */
val HttpServer.root: String get() = "http://${ComputerProtocol.hostLiteral(loopback)}:${address.port}"

fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
    for ((name, value) in headers) responseHeaders.add(name, value)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}
