package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.latex.core.AIRoute
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.DeviceMathRecognizer
import com.bradania.latex.core.HttpMathModelFetcher
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathHostJob
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.MathModelPin
import com.bradania.latex.core.MathModelStore
import com.bradania.latex.core.MathRecognizer
import com.bradania.latex.core.MathRoute
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyMathTransport
import com.bradania.latex.core.Plan
import com.bradania.latex.core.VisionMathRecognizer

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * Picks the engine that reads maths input for a run and builds the matching [MathRecognizer].
 *
 * It also owns the on-device model: its download, the reader built from it, and its removal.
 */
class MathReader(
    platform: Platform,
    private val account: AccountModel,
    private val ai: AIModel,
) {
    val pin: MathModelPin = MathModelPin.ONNX

    /** The downloaded model, pinned to [pin]. */
    internal val store = MathModelStore(
        root = platform.modelsRoot,
        pin = pin,
        fetch = HttpMathModelFetcher(),
    )

    /** A model folder handed over by the platform, or `null` when there is none or it cannot be used. */
    private val development: File? = platform.mathModelFolder?.let {
        // Any failure to open the handed-over folder falls back to the downloaded model.
        try { MathModelStore.development(it, pin.runtime) } catch (e: Throwable) { null }
    }

    /**
     * With a supervisor job, one failed download or removal does not cancel later work on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The device reader, memoised on the folder it was built from. */
    private var reader: Pair<File, DeviceMathRecognizer>? = null

    /** The running download, held so it can be cancelled. */
    private var download: Job? = null

    /** Whether this platform runs the handwriting model on the device. */
    val onDevice: Boolean = platform.mathOnDevice

    /** Where the on-device model stands. */
    sealed interface ModelState {
        /** No model to read with. */
        data object Absent : ModelState

        /** The download is running; [progress] is the last reported value. */
        data class Downloading(val progress: Double) : ModelState

        /** The model is on disk and ready. */
        data object Installed : ModelState

        /** The download failed; [detail] says why. */
        data class Failed(val detail: String) : ModelState
    }

    /** The model folder in use: the development copy first, then the installed one. */
    private val folder: File? get() = if (onDevice) (development ?: store.getInstalled()) else null

    /** Whether a model is on disk and usable. */
    val modelHere: Boolean get() = folder != null

    /** Starts from what is on disk; afterwards only this class changes it. */
    var model: ModelState by mutableStateOf(
        if (folder != null) ModelState.Installed else ModelState.Absent,
    )
        internal set

    /** The route for an input of [kind], from the account's plan, the router and what this device can run. */
    fun route(kind: MathInput.Kind): MathRoute {
        val router = ai.router
        // Mathpix needs any paid plan; the computer needs PLUS.
        return MathRoute.choose(
            need = kind,
            preference = router.engine(AITask.MATH),
            available = MathRoute.Available(
                mathpix = account.plan != Plan.FREE,
                computer = account.plan == Plan.PLUS,
                computerOnline = router.computerTakes(AITask.MATH),
                own = ownKey(router) != null,
                mainland = router.region.mainland,
                runtime = onDevice,
            ),
        )
    }

    /** The recognizer for [engine], or `null` when that engine cannot run here. */
    fun recognizer(engine: MathEngine): MathRecognizer? = when (engine) {
        // Null when no model folder is usable or this platform runs none.
        MathEngine.DEVICE -> {
            // A reader built from another folder is closed and replaced.
            folder?.let { f ->
                reader?.let { (at, r) -> if (at == f) r else { r.close(); null } }
                    ?: DeviceMathRecognizer(f).also { reader = f to it }
            }
        }
        MathEngine.OWN_KEY -> ai.router.let { router ->
            ownKey(router)?.let {
                VisionMathRecognizer(MathEngine.OWN_KEY, OwnKeyMathTransport(ai.client, it, withholds = router::withholds))
            }
        }
        // Used only while the router still sends maths to the computer.
        MathEngine.COMPUTER -> ai.computer?.takeIf { ai.router.computerTakes(AITask.MATH) }
            ?.let { link -> MathHostJob.Client { link.send("latex-math", 1, it) } }
        // No recognizer is built here for this engine.
        MathEngine.MATHPIX -> null
    }

    /** The own-key endpoint the router resolves maths to, if any. */
    private fun ownKey(router: AIRouter): OwnKeyEndpoint? =
        (router.route(AITask.MATH) as? AIRouting.Ready)?.route
            ?.let { it as? AIRoute.OwnKey }
            ?.endpoint

    /** Starts downloading the model unless it is present, already downloading, or this platform runs none. */
    fun install() {
        if (!onDevice || download != null || folder != null) return
        // Set before launching so the progress guard accepts the first report and the state
        // changes at once.
        model = ModelState.Downloading(0.0)
        download = scope.launch(start = CoroutineStart.LAZY) {
            model = try {
                // Progress is applied only while the state is still Downloading, so a report
                // arriving after the state has moved on cannot overwrite it.
                store.install { value -> if (model is ModelState.Downloading) model = ModelState.Downloading(value) }
                ModelState.Installed
            } catch (e: CancellationException) {
                ModelState.Absent
            } catch (e: Exception) {
                ModelState.Failed(e.message ?: e.javaClass.simpleName)
            } finally {
                // Cleared on every outcome, so a later install() is not blocked by a finished,
                // failed or cancelled job.
                download = null
            }
        }
        download?.start()
    }

    /** Cancels the running download, if any. */
    fun cancelDownload() { download?.cancel() }

    /** Stops any download, deletes the model and downloads it again. */
    fun reinstall() {
        val stopping = download
        // The reader is closed before its files are deleted on the background scope.
        reader?.second?.close()
        reader = null
        scope.launch {
            // Joining waits for the old download's finally block, so its files are not removed
            // mid-write and install() below finds download cleared instead of returning early.
            stopping?.cancelAndJoin()
            store.remove()
            model = ModelState.Absent
            install()
        }
    }

    /** Stops any download, closes the reader and deletes the downloaded model. */
    fun remove() {
        val stopping = download
        reader?.second?.close()
        reader = null
        scope.launch {
            stopping?.cancelAndJoin()
            store.remove()
            // A development folder outlives removal of the downloaded copy, so the state can stay
            // Installed.
            model = if (folder != null) ModelState.Installed else ModelState.Absent
        }
    }
}
