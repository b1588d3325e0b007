package com.bradania.family

import java.time.Duration
import java.time.Instant

/** When an app tells its user about another product of the family. */
object FamilyNotices {

    /** How long the app stays quiet after it last spoke, and after it was installed. */
    val QUIET: Duration = Duration.ofDays(7)

    /** Whether it is too soon after [lastShownAt] to start a new notice. */
    fun isQuiet(lastShownAt: Instant?, now: Instant): Boolean =
        lastShownAt != null && now.isBefore(lastShownAt.plus(QUIET))

    /**
     * The notice to show among [candidates], in their order, or null.
     *
     * Nothing shows while notices are off or a reference manager is on the device. Installed and
     * closed products are passed over. A notice already shown stays until it is closed; a new
     * one waits out the quiet time after the last notice and after this app was installed, and
     * goes to the first product one of whose rules the counts have reached.
     */
    fun current(candidates: List<FamilyProduct>, state: FamilyNoticeState): FamilyNotice? {
        if (!state.enabled || state.referenceOnDevice) return null
        val open = candidates.filter { it.id !in state.installed && it.id !in state.dismissedAt }
        open.firstOrNull { it.id in state.shownAt }?.let { return FamilyNotice(it) }
        if (isQuiet(state.lastFilesAt, state.now) || isQuiet(state.userInstalledAt, state.now)) return null
        return open.firstOrNull { product ->
            product.rules.any { (state.counts[it.event] ?: 0) >= it.minimum }
        }?.let(::FamilyNotice)
    }
}
