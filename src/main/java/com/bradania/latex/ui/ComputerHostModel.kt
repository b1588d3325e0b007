package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.latex.core.AITask
import com.bradania.latex.core.ComputerHost
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.FixHostJob
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathHostJob
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyMathTransport
import com.bradania.latex.core.PairedDevices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Serves this computer's fix and math work to paired devices through the door.
 *
 * Nothing is served until it's turned on.
 */
class ComputerHostModel(
    private val platform: Platform,
    private val door: ComputerDoor,
    private val ai: AIModel,
    private val math: MathReader,
    private val updates: AppUpdateModel,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** State of the door as shown to the user. */
    sealed interface Status {
        data object Off : Status
        data object Opening : Status
        data class Listening(val address: String, val port: Int) : Status
        data object NoNetwork : Status
        /** The update check switched hosting off. */
        data object Stopped : Status
        data object Failed : Status
    }

    /** The devices paired with this computer. */
    val devices = PairedDevices(platform.secrets)

    var on by mutableStateOf(platform.prefs.bool(ON, false))
        private set

    var status: Status by mutableStateOf(Status.Off)
        private set

    var window: PairedDevices.Window? by mutableStateOf(null)
        private set

    var paired: List<PairedDevices.Device> by mutableStateOf(emptyList())
        private set

    /** The running watch loop, cancelled before a new one starts. */
    private var watch: Job? = null

    val host = ComputerHost(
        devices,
        { door.computerName },
        ::job,
        {
            // Clears the shown window and rereads the paired list whenever the host calls back.
            window = null
            paired = devices.all()
        },
        // Five wrong codes close the host's window, and the shown one with it.
        closed = { window = null },
    )

    /**
     * Answers a paired device's job.  Only version 1 is understood, and each
     * kind of work gets at most 170 seconds before it is answered as failed.
     */
    private suspend fun job(service: String, version: Int, request: ByteArray): ByteArray? {
        // Null means the job is not answered here; the same holds for unknown services.
        if (version != 1) return null
        return when (service) {
            "latex-fix" -> {
                // Answered with this computer's own fix endpoint.
                val router = ai.router
                // On timeout this yields null, which is answered with the "failed" response below.
                val out = withTimeoutOrNull(ComputerProtocol.HOST_WAIT_MS) {
                    FixHostJob.handle(FixHostJob.decodeRequest(request), router.localEndpoint(AITask.FIX), ai.client::complete)
                }
                FixHostJob.encode(out ?: FixHostJob.Response(error = "failed"))
            }
            "latex-math" -> {
                val router = ai.router
                // Null when no local math endpoint is set; the job then runs without it.
                val local = router.localEndpoint(AITask.MATH)?.let {
                    OwnKeyMathTransport(ai.client, it, router::withholds)
                }
                val out = withTimeoutOrNull(ComputerProtocol.HOST_WAIT_MS) {
                    MathHostJob.handle(
                        MathHostJob.decodeRequest(request),
                        math.recognizer(MathEngine.DEVICE),
                        local,
                        { checkNotNull(platform.decodeGray(it)) },
                    )
                }
                MathHostJob.encode(out ?: MathHostJob.Response(error = "failed"))
            }
            else -> null
        }
    }

    /** Encoded pairing offer; null unless a window is open and the door is listening. */
    val offer: String?
        get() {
            val w = window ?: return null
            val at = status as? Status.Listening ?: return null
            return ComputerOffer(w.offerKey, door.serviceName, at.port, listOf(at.address)).encode()
        }

    val mathReady: Boolean
        get() = math.modelHere

    val local: OwnKeyEndpoint?
        get() = ai.router.localEndpoint(AITask.MATH)

    fun start() {
        paired = devices.all()
        if (on) open()
    }

    fun turn(value: Boolean) {
        on = value
        // Saved so that start() restores the same choice.
        platform.prefs.putBool(ON, value)
        if (value) open() else close()
    }

    fun stop() {
        // Unlike close(), this leaves status and the window as they are.
        watch?.cancel()
        runCatching { door.close() }
    }

    private fun open() {
        val before = watch
        before?.cancel()
        status = Status.Opening
        // Waits for the cancelled loop to finish first, so two loops never open or close the door
        // at once.
        watch = scope.launch {
            before?.join()
            // Checked before the door first opens, so a host already switched
            // off never starts listening.
            updates.ask(true)
            while (isActive) {
                if (updates.computerHostOff) {
                    // The door is closed only if it was listening; the window is shut either way.
                    if (status is Status.Listening) runCatching { door.close() }
                    closeWindow()
                    status = Status.Stopped
                } else {
                    // Reopened only when it isn't already listening.
                    if (status !is Status.Listening) status = listen()
                }
                delay(WATCH_MS)
                // After the first check, the update state is asked again once per wait, every ten
                // minutes.
                updates.ask(false)
            }
        }
    }

    private fun listen(): Status {
        return try {
            // Falls back to 0 when no port was saved or the saved text isn't a number.
            val hintedPort = platform.prefs.string(PORT)?.toIntOrNull() ?: 0
            val opened = door.open(host, hintedPort)
            if (opened == null) {
                Status.NoNetwork
            } else {
                // Kept so the next open asks for the same port.
                platform.prefs.putString(PORT, opened.port.toString())
                Status.Listening(opened.address, opened.port)
            }
        } catch (e: Exception) {
            // Any exception while opening shows as Failed; a null result shows as NoNetwork.
            Status.Failed
        }
    }

    private fun close() {
        val before = watch
        before?.cancel()
        closeWindow()
        status = Status.Off
        // The door is closed only after the old loop has ended, so a listen still running in it
        // cannot leave the door open. Status shows Off straight away.
        watch = scope.launch {
            before?.join()
            runCatching { door.close() }
        }
    }

    fun openWindow() {
        window = devices.openWindow()
    }

    fun showDigits() {
        scope.launch { window = devices.showDigits() }
    }

    fun closeWindow() {
        devices.closeWindow()
        window = null
    }

    fun forget(device: PairedDevices.Device) {
        scope.launch {
            devices.forget(device.id)
            paired = devices.all()
        }
    }

    companion object {
        const val ON = "computer.door"
        const val PORT = "computer.port"

        /**
         * 10 × 60,000 ms = 600,000 ms, or ten minutes.
         */
        const val WATCH_MS = 10 * 60_000L
    }
}
