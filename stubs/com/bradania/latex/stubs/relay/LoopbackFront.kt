package com.bradania.latex.stubs.relay

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Part of the co-editing relay stand-in: one loopback port for both halves of the relay. It reads
 * each connection's request head, then pipes the connection unchanged to the WebSocket server when
 * the head asks for a WebSocket upgrade, and to the REST server otherwise.
 */
internal class LoopbackFront(port: Int, private val restPort: Int, private val socketPort: Int) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val open = ConcurrentHashMap.newKeySet<Socket>()

    val port: Int get() = server.localPort

    fun start() {
        thread(isDaemon = true, name = "relay-front") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: continue
                open += client
                thread(isDaemon = true, name = "relay-front-route") { route(client) }
            }
        }
    }

    private fun route(client: Socket) {
        try {
            val head = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            val input = client.getInputStream()
            while (!head.toString(Charsets.ISO_8859_1).contains("\r\n\r\n")) {
                val n = input.read(buffer)
                if (n < 0 || head.size() > 65_536) return drop(client)
                head.write(buffer, 0, n)
            }
            val upgrade = Regex("(?im)^upgrade:\\s*websocket").containsMatchIn(head.toString(Charsets.ISO_8859_1))
            val back = Socket(InetAddress.getLoopbackAddress(), if (upgrade) socketPort else restPort)
            open += back
            back.getOutputStream().apply { write(head.toByteArray()); flush() }
            val ends = AtomicInteger(2)
            thread(isDaemon = true, name = "relay-front-up") { pipe(client, back, ends) }
            pipe(back, client, ends)
        } catch (_: Exception) {
            drop(client)
        }
    }

    /** Copies until [from] ends, then half-closes [to]; the second direction to end closes both. */
    private fun pipe(from: Socket, to: Socket, ends: AtomicInteger) {
        runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
        runCatching { to.shutdownOutput() }
        if (ends.decrementAndGet() == 0) {
            drop(from); drop(to)
        }
    }

    private fun drop(socket: Socket) {
        runCatching { socket.close() }
        open -= socket
    }

    override fun close() {
        runCatching { server.close() }
        open.toList().forEach(::drop)
    }
}
