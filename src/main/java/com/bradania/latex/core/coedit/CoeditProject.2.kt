package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CoeditProject(
    private val store: CoeditStore,
    private val relay: CoeditRelay,
    private val scope: CoroutineScope,
    private var state: CoeditState,
) {
    /** Why a project stopped syncing. */
    enum class Ending { REMOVED, DELETED }

    /** A frame received from the relay. */
    class Incoming(val seq: Int, val epoch: Int, val data: ByteArray)

    private val _status = MutableStateFlow<Status>(Status.Connecting)
    private val _presence = MutableStateFlow<Map<String, CoeditPresence>>(emptyMap())
    val presence: StateFlow<Map<String, CoeditPresence>> = _presence.asStateFlow()
    val problem = MutableStateFlow<RelayError?>(null)

    private var socket: RelaySocket? = null
    private var ready = false
    private val inFlight = mutableSetOf<String>()
    private var retry: Job? = null
    private var attempts = 0

    private suspend fun handle(event: RelaySocketEvent) {
        when (event) {
            is RelaySocketEvent.Closed -> {
                dropSocket()
                updateStatus()
                try {
                    refreshState()
                } catch (exception: Exception) {
                    // Cancellation must propagate rather than count as a relay failure.
                    if (exception is CancellationException) throw exception
                    // failed() either ends the project or, with the socket already dropped,
                    // schedules the retry itself.
                    failed(exception)
                    return
                }
                scheduleRetry()
            }
            is RelaySocketEvent.Message -> RelayMessage.decode(event.text)?.let { handle(it) }
        }
    }

    private suspend fun handle(message: RelayMessage) {
        try {
            when (message) {
                is RelayMessage.Frame -> {
                    // Frames without usable inline data are fetched from the relay.
                    val data = message.data?.let { Base64URL.decode(it) }
                        ?: relay.frame(state.project, message.seq)
                    receive(listOf(Incoming(message.seq, message.epoch, data)))
                }
                is RelayMessage.Ready -> {
                    // Catch up from a newer checkpoint before sending the outbox.
                    message.checkpoint?.let { if (it.seq > state.seq) loadCheckpoint() }
                    ready = true
                    // Only a completed handshake resets the backoff; closing before Ready keeps it
                    // growing.
                    attempts = 0
                    flush()
                }
                is RelayMessage.Ack -> {
                    // Acknowledged frames leave both the in-flight set and the stored outbox
                    // before the new seq is persisted.
                    inFlight.remove(message.ref)
                    store.dequeue(message.ref)
                    reach(message.seq)
                    persist()
                }
                is RelayMessage.Nack -> {
                    message.ref?.let { inFlight.remove(it) }
                    when (message.code) {
                        "stale_epoch" -> refreshState()
                        "too_large" -> message.ref?.let { postFrame(it) }
                        else -> problem.value = RelayError(0, message.code)
                    }
                    // The nacked ref has left inFlight, so this flush can send it again along with
                    // the rest of the outbox.
                    flush()
                }
                is RelayMessage.Presence -> openPresence(message.data)?.let {
                    _presence.value = _presence.value + (message.device to it)
                }
                is RelayMessage.Left -> {
                    _presence.value = _presence.value - message.device
                }
                RelayMessage.State -> {
                    // Read before refreshState(), which replaces state.
                    val wasPending = state.role == CoeditState.Role.PENDING
                    refreshState()
                    if (wasPending && state.role == CoeditState.Role.MEMBER) {
                        // Accepted as a member: reconnect with the new role.
                        socket?.close()
                        dropSocket()
                        connect()
                        return
                    }
                }
                RelayMessage.CheckpointWanted -> uploadCheckpoint()
            }
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            failed(exception)
        }
        updateStatus()
    }

    private fun scheduleRetry() {
        // An ended project never reconnects, and a pending retry is not stacked with a second one.
        if (state.ended || retry != null) return
        attempts += 1
        val delays = listOf(1, 2, 5, 10, 30)
        // Backoff grows per failed attempt and caps at the last entry: attempts 1 → 1 s, 3 → 5 s,
        // 6 or more → 30 s.
        val wait = delays[min(attempts - 1, delays.size - 1)]
        retry = scope.launch {
            delay(wait * 1_000L)
            connect()
            // Cleared only after connect() returns, so calls during the wait are ignored.
            retry = null
        }
    }

    private fun failed(error: Exception) {
        if (error is RelayError) {
            // Only these exact status and code pairs end syncing for good; other relay errors are
            // surfaced and retried.
            if (error.status == 403 && error.code == "not_member") {
                end(Ending.REMOVED)
                return
            }
            if (error.status == 404 && error.code == "no_project") {
                end(Ending.DELETED)
                return
            }
            problem.value = error
        }
        // Without a socket, only a retry reconnects.
        if (socket == null) scheduleRetry()
        updateStatus()
    }

    private fun end(ending: Ending) {
        state = state.copy(ended = true, deleted = ending == Ending.DELETED)
        socket?.close()
        dropSocket()
        retry?.cancel()
        persist()
        _status.value = Status.Ended(ending)
    }

    private fun updateStatus() {
        // Ended is terminal; later events never replace it.
        if (_status.value is Status.Ended) return
        val pending = store.outbox().size
        _status.value = when {
            // Pending role outranks connectivity, so a pending device shows Waiting even when
            // offline.
            state.role == CoeditState.Role.PENDING -> Status.Waiting
            socket == null -> Status.Offline(pending)
            !ready -> Status.Connecting
            pending > 0 -> Status.Sending(pending)
            else -> Status.Synced
        }
    }

}
