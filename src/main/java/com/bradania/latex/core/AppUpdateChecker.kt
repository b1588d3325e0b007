package com.bradania.latex.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Asks `/api/app-update` through [check] and keeps the last answer in [store], so the gate it
 * decides holds from launch on, before any network call. [target] is this build's platform key
 * (`latex-<os>`, see [AppUpdate.platform]); [installed] and [build] are the running release.
 *
 * Besides the versions ([AppUpdateInfo]), the platform's entry may carry `computerHostOff` (the
 * computer host must stop) and `mainlandAI` (the [MainlandAIConfig], in force for its
 * `maxAgeDays` after the answer came).
 */
class AppUpdateChecker(
    private val store: Store,
    private val target: String,
    private val installed: String,
    private val build: Int?,
    private val check: suspend () -> String?,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** What is kept between launches. */
    interface Store {
        /** When the server last answered. */
        var checkedAtMillis: Long?
        /** The last answer's body, verbatim. */
        var answer: String?
        /** The [AppUpdatePolicy.Decision.noticeKey] of the notice the user dismissed. */
        var dismissed: String?
        /** When [answer] was taken. */
        var answeredAtMillis: Long?
    }

    /** What one kept answer says, read once per answer. */
    private class Read(val answer: String?, target: String) {
        val info = answer?.let { AppUpdateInfo.of(it, target) }
        val entry = answer?.let { jsonObjectOf(it)?.get(target) as? JsonObject }
        val mainlandAI = MainlandAIConfig.decode(entry?.get("mainlandAI"))
    }

    private var read = Read(null, target)

    private fun read(): Read {
        val answer = store.answer
        if (answer != read.answer) read = Read(answer, target)
        return read
    }

    /** This platform's entry in the kept answer, or null. */
    val cachedInfo: AppUpdateInfo? get() = read().info

    /** The gate the kept answer decides; NONE without one. */
    val decision: AppUpdatePolicy.Decision
        get() = cachedInfo?.let { AppUpdatePolicy.decide(installed, build, it) } ?: AppUpdatePolicy.Decision.NONE

    /** A recommended update the user has not dismissed, or null. */
    val notice: AppUpdatePolicy.Decision?
        get() = decision.takeIf { it.kind == AppUpdatePolicy.Kind.RECOMMENDED && it.noticeKey != store.dismissed }

    /** Whether the kept answer switches the computer host off. */
    val computerHostOff: Boolean
        get() = (read().entry?.get("computerHostOff") as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull == true

    /** The mainland AI rules of the kept answer while [MainlandAIRules.inForce] keeps them. */
    val mainlandRules: MainlandAIConfig?
        get() = MainlandAIRules.inForce(read().mainlandAI, store.answeredAtMillis, now())

    /** Remembers that the user put [notice] away; it stays away until a newer release. */
    fun dismiss(notice: AppUpdatePolicy.Decision) {
        store.dismissed = notice.noticeKey
    }

    /** Asks now. No answer (offline, or not 200) keeps the last one and leaves the check due. */
    suspend fun check() {
        val body = check.invoke() ?: return
        // A body that is not a JSON object is no answer.
        if (jsonObjectOf(body) == null) return
        val at = now()
        // The time goes first: a failed write of the answer clears it again.
        store.answeredAtMillis = at
        store.answer = body
        store.checkedAtMillis = at
    }

    /** Asks only when the last answer is [AppUpdatePolicy.isStale]. */
    suspend fun checkIfStale() {
        if (AppUpdatePolicy.isStale(store.checkedAtMillis, now())) check()
    }
}
