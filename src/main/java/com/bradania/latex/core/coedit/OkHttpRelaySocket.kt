/*
 * Wraps an OkHttp WebSocket as a RelaySocket. The connection opens as soon as the object is built.
 * Incoming text frames and the first closing or failure are passed to the events callback, while
 * send and close go straight to the socket.
 */
package com.bradania.latex.core.coedit

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** A [RelaySocket] backed by OkHttp's WebSocket; delivers events on OkHttp's callback thread. */
class OkHttpRelaySocket(
    client: OkHttpClient,
    request: Request,
    private val events: (RelaySocketEvent) -> Unit,
) : RelaySocket {
    private val told = AtomicBoolean(false) // Closed delivered at most once, even if both fire

    private val socket: WebSocket =
        client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    events(RelaySocketEvent.Message(text))
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the peer's close with a normal-closure code to finish the handshake,
                    // but Closed reports the peer's own code.
                    webSocket.close(1000, null)
                    closed(code)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A failure carries no close code, so Closed reports null.
                    closed(null)
                }
            },
        )

    private fun closed(code: Int?) {
        if (told.compareAndSet(false, true)) events(RelaySocketEvent.Closed(code))
    }

    override fun send(text: String) {
        socket.send(text)
    }

    override fun close() {
        socket.close(1000, null)
    }
}
