package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AppUpdate
import com.bradania.latex.core.AppUpdateChecker
import com.bradania.latex.core.AppUpdateInfo
import com.bradania.latex.core.AppUpdatePolicy
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.Texts
import com.bradania.latex.core.UrlConnectionHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** App release gating state: blocks on REQUIRED, otherwise may show a dismissible notice. */
class AppUpdateModel(
    private val checker: AppUpdateChecker?,
    private val target: (String?) -> String,
    private val openUrl: (String) -> Unit,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Seeded from the checker's stored state so a cached REQUIRED blocks at once, before any
     * network check; NONE without a checker.
     */
    var decision by mutableStateOf(checker?.decision ?: AppUpdatePolicy.Decision.NONE)
        private set

    /** Non-blocking notice, or null. */
    var notice by mutableStateOf(checker?.notice)
        private set

    /**
     * Only REQUIRED blocks; every other kind leaves the app usable.
     */
    val blocks: Boolean get() = decision.kind == AppUpdatePolicy.Kind.REQUIRED

    val mainlandRules: MainlandAIConfig? get() = checker?.mainlandRules

    /**
     * Without a checker the host is never reported off.
     */
    val computerHostOff: Boolean get() = checker?.computerHostOff ?: false

    /** Check for a new release only when the cache is stale, then re-read the gate,
     *  even when the check fails. */
    fun checkIfStale() {
        val c = checker ?: return
        scope.launch {
            // A thrown check must not skip the refresh below, so its result is dropped.
            runCatching { c.checkIfStale() }
            refresh()
        }
    }

    private fun refresh() {
        val c = checker ?: return
        decision = c.decision
        notice = c.notice
    }

    /** Checks right away when [now] is set, otherwise only when stale; failures are
     *  ignored and the gate is re-read either way. */
    suspend fun ask(now: Boolean) {
        val c = checker ?: return
        runCatching { if (now) c.check() else c.checkIfStale() }
        refresh()
    }

    /** The body paragraph: server message in the UI language, else the bundled fallback. */
    fun message(texts: Texts): String = checker?.cachedInfo?.messageFor(texts.language.id) ?: texts.updateRequiredBody

    fun dismissNotice() {
        val n = notice ?: return
        // The checker records the dismissal; clearing notice here hides it at once, before any
        // refresh.
        checker?.dismiss(n)
        notice = null
    }

    /** Open where the update downloads. */
    fun update(decision: AppUpdatePolicy.Decision = this.decision) = openUrl(target(decision.url))

    companion object {
        /** The current target's gate; without [enabled] or a valid version there is no checker. */
        fun of(platform: Platform, enabled: Boolean = true): AppUpdateModel {
            val client = platform.client
            // No checker means decision stays NONE and every check returns early. A non-numeric
            // build is passed as null.
            val checker = if (enabled && AppUpdateInfo.isVersion(client.version)) AppUpdateChecker(
                store = PrefsStore(platform.prefs),
                target = AppUpdate.platform(client.os),
                installed = client.version,
                build = client.build.toIntOrNull(),
                check = AppUpdate.source(
                    UrlConnectionHttp(connectTimeoutMs = 10_000, readTimeoutMs = 15_000),
                    AppUpdate.endpoint(platform.apiBase),
                    client,
                ),
            ) else null
            // Every update link goes through AppUpdate.target with the OS, sideload and Intel Mac
            // flags before it opens.
            return AppUpdateModel(
                checker = checker,
                target = { url -> AppUpdate.target(url, client.os, platform.sideload, platform.intelMac) },
                openUrl = platform::openUrl,
            )
        }
    }

    /** Stored as strings in the shared prefs. */
    class PrefsStore(private val prefs: Prefs) : AppUpdateChecker.Store {
        /**
         * Times are stored as decimal millisecond text; unparsable text reads back as null, the
         * same as never checked.
         */
        override var checkedAtMillis: Long?
            get() = prefs.string(CHECKED_AT)?.toLongOrNull()
            set(v) = prefs.putString(CHECKED_AT, v?.toString())
        override var answer: String?
            get() = prefs.string(ANSWER)
            // A failed write also clears the answer time, so no stale time outlives the answer.
            set(v) {
                // The write error is swallowed here, so the caller never sees it.
                val saved = runCatching { prefs.putString(ANSWER, v) }
                if (saved.isFailure) answeredAtMillis = null
            }
        override var dismissed: String?
            get() = prefs.string(DISMISSED)
            set(v) = prefs.putString(DISMISSED, v)
        override var answeredAtMillis: Long?
            get() = prefs.string(ANSWERED_AT)?.toLongOrNull()
            set(v) = prefs.putString(ANSWERED_AT, v?.toString())

        companion object {
            // These keys name values already saved; renaming one loses what was stored under it.
            const val CHECKED_AT = "appUpdate.checkedAt"
            const val ANSWER = "appUpdate.answer"
            const val DISMISSED = "appUpdate.dismissed"
            const val ANSWERED_AT = "appUpdate.answeredAt"
        }
    }
}
