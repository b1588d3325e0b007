package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AIRegion
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AITask
import com.bradania.latex.core.ComputerClient
import com.bradania.latex.core.ComputerError
import com.bradania.latex.core.ComputerLink
import com.bradania.latex.core.ComputerPairingStore
import com.bradania.latex.core.Http
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.MainlandAIRules
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Texts
import com.bradania.latex.core.UrlConnectionHttp

/**
 * The app's AI client: own-key storage, and the routing choice of where a job runs.
 * [router] is computed on every read, so pairing changes reach the next request —
 * the menus keep a revision counter that a recompose can read
 */
class AIModel(
    private val platform: Platform,
    private val http: Http = UrlConnectionHttp(readTimeoutMs = 120_000),
    private val mathOnDevice: () -> Boolean = { false },             // whether the on-device model takes math jobs
    private val rules: () -> MainlandAIConfig?,                      // the regional serving rules
) {
    val settings = OwnKeySettings(platform.prefs, platform.secrets)

    /** Link to paired computers; null where the platform has no computer finder */
    val computer: ComputerLink? = platform.computerFinder?.let { finder ->
        val store = ComputerPairingStore(platform.prefs, platform.secrets)
        // The same store supplies both the pairings and the deviceId sent as identity.
        ComputerLink(
            store = store,
            client = ComputerClient(),
            me = { ComputerClient.Identity(store.getDeviceId(), platform.deviceName) },
            resolve = { finder.resolve(it) },
        )
    }

    /** bumped whenever a pairing changes; the menus read it so the next recompose sees the new router */
    var revision by mutableIntStateOf(0)
        private set

    // Computed once at construction, so a region change is only picked up by a new AIModel.
    private val mainland = MainlandAIRules.isMainland(platform.regions())

    // Call after every pairing change, or menus keep showing the old routing.
    fun changed() { revision++ }

    /** current routing — computed fresh on each read, with [revision] read to keep state fresh */
    val router: AIRouter
        get() {
            // Reading the state here records it in the snapshot, so a recompose that follows
            // changed() builds a new router rather than reusing the old result.
            revision
            return AIRouter(
                settings = settings,
                region = AIRegion(mainland, platform.storeBuild, rules),
                // A computer serves fixes and maths; the AI panel's explanations have no service there.
                computer = computer?.let { link -> { task: AITask -> task != AITask.EXPLAIN && link.offers(if (task == AITask.FIX) "latex-fix" else "latex-math") } },
                device = { it == AITask.MATH && mathOnDevice() },
            )
        }

    /** whether the current router offers the Fix task */
    val fixOffered: Boolean get() = router.isOffered(AITask.FIX)

    /** same as [fixOffered] */
    val mathElsewhereOffered: Boolean get() = fixOffered

    // A new client on each read, all sharing one http with a 120-second read timeout.
    val client: OwnKeyClient get() = OwnKeyClient(http)

    /** Maps an AI or computer failure to a localized message */
    fun message(t: Texts, error: Throwable): String {
        if (error == ComputerError.NotPaired) return t.aiNeedsSetup
        if (error == ComputerError.Unreachable) return t.computerUnreachable
        if (error == ComputerError.Refused) return t.computerRefused
        // Unknown job codes fall back to the generic unreadable message.
        if (error is ComputerError.Job) return when (error.code) {
            "no_engine" -> t.computerNoEngine
            "unreadable" -> t.mathFailed
            "refused" -> t.aiErrorRefused
            "failed" -> t.computerFailed
            else -> t.aiUnreadable
        }
        if (error == OwnKeyClient.Failure.Unauthorized) return t.aiErrorUnauthorized
        if (error == OwnKeyClient.Failure.RateLimited) return t.aiErrorRateLimited
        if (error == OwnKeyClient.Failure.Refused) return t.aiErrorRefused
        if (error is OwnKeyClient.Failure.Rejected) return t.aiErrorRejected(error.detail)
        if (error == OwnKeyClient.Failure.Unavailable) return t.aiErrorUnavailable
        if (error == OwnKeyClient.Failure.Network) return t.aiErrorNetwork
        if (error == OwnKeyClient.Failure.Empty) return t.aiErrorEmpty
        // Any error not matched above, including non-AI exceptions, gets the same fallback.
        return t.aiUnreadable
    }
}
