package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Onboarding state: a welcome carousel for brand-new users, one-time
 * contextual hints, and the connection card. Seen-flags are kept in [Prefs].
 */
class Onboarding(private val prefs: Prefs) {
    private val introSeen = OnceFlag(prefs, KEY_INTRO)

    /** Whether the welcome carousel is up. */
    var introVisible by mutableStateOf(false)
        private set

    /**
     * One flag per Hint entry, so getValue in seen and dismiss always finds one.
     */
    private val hintsSeen = Hint.values().associateWith { OnceFlag(prefs, it.key) }
    private val cardSeen = OnceFlag(prefs, KEY_CARD)

    /** Signs collected so far; any sign makes the connection card eligible. */
    var bradaniaSigns by mutableStateOf(emptyList<String>())
        private set

    private val cardAppeared = OnceFlag(prefs, KEY_CARD_APPEARED)

    /** Decided once at launch: returning users (any project or account) never see the intro. */
    fun launched(hasProjects: Boolean, signedIn: Boolean) {
        // Marking the intro seen here keeps it away on later launches, even without projects or
        // sign-in then.
        if (showIntro(introSeen.isSet, hasProjects, signedIn)) introVisible = true
        else introSeen.set()
    }

    /** Ends the intro; completing or skipping it counts the same. */
    fun introDone() {
        introVisible = false
        introSeen.set()
    }

    /** Replays the carousel on demand. */
    fun replayIntro() { introVisible = true }

    fun seen(hint: Hint) = hintsSeen.getValue(hint).isSet
    fun dismiss(hint: Hint) = hintsSeen.getValue(hint).set()

    /** The contextual hint for the open project's current state, or null. */
    fun projectHint(s: ProjectState): Hint? = projectHint(s, Hint.values().filter(::seen).toSet())

    /** Whether the connection card has been completed (moved on from). */
    val bradaniaCardDone: Boolean get() = cardSeen.isSet

    /** Records new signs until the connection card is done. */
    fun sawBradania(signs: List<String>) {
        if (bradaniaCardDone || signs.isEmpty()) return
        // Signs that are all known already change nothing.
        if (bradaniaSigns.containsAll(signs)) return
        // distinct keeps first-seen order: [a] plus [a, b] gives [a, b].
        bradaniaSigns = (bradaniaSigns + signs).distinct()
    }

    /** Whether the connection card shows; a quiet caller only gets it once it has appeared. */
    fun showsBradaniaCard(proOwned: Boolean, familyUnsold: Boolean, quiet: Boolean = false): Boolean =
        bradaniaCard(bradaniaCardDone, bradaniaSigns.isNotEmpty(), proOwned, familyUnsold) &&
            (cardAppeared.isSet || !quiet)

    /** True once, the first time it is asked. */
    fun bradaniaCardAppeared(): Boolean {
        // The flag is persisted, so this is true at most once across launches; afterwards quiet
        // callers may get the card.
        if (cardAppeared.isSet) return false
        cardAppeared.set()
        return true
    }

    /**
     * Done for good: sawBradania then ignores new signs and the card never shows again.
     */
    fun dismissBradaniaCard() { cardSeen.set() }

    /** One-time contextual hints, each with its own seen-flag key. */
    enum class Hint(val key: String) { COMPILE("onboarding.hint.compile"), PDF_TAP("onboarding.hint.pdfTap"), ERRORS("onboarding.hint.errors") }

    /** The project state the hints are chosen from. */
    data class ProjectState(
        val compiledBefore: Boolean,
        val canCompile: Boolean,
        val compiling: Boolean,
        val pdfFromThisRun: Boolean,
        val canJump: Boolean,
        val errors: Int,
        val busy: Boolean = false,
    )

    /**
     * Keys are stored in Prefs; renaming one resets that flag for existing users.
     */
    companion object {
        const val KEY_INTRO = "onboarding.intro"
        const val KEY_CARD = "onboarding.bradaniaCard"
        const val KEY_CARD_APPEARED = "onboarding.bradaniaCard.appeared"

        /** The launch-time intro decision. */
        fun showIntro(seen: Boolean, hasProjects: Boolean, signedIn: Boolean): Boolean =
            !seen && !hasProjects && !signedIn

        /** Picks the hint from the state and the already seen hints; nothing while busy or compiling. */
        fun projectHint(s: ProjectState, seen: Set<Hint>): Hint? = when {
            // Order sets priority: errors, then PDF tap, then compile. With 2 errors and a fresh
            // PDF, ERRORS is returned until dismissed.
            s.busy || s.compiling -> null
            // Only a positive error count triggers this hint.
            s.errors > 0 && Hint.ERRORS !in seen -> Hint.ERRORS
            s.pdfFromThisRun && s.canJump && Hint.PDF_TAP !in seen -> Hint.PDF_TAP
            !s.compiledBefore && s.canCompile && Hint.COMPILE !in seen -> Hint.COMPILE
            else -> null
        }

        /** See [showsBradaniaCard]. */
        fun bradaniaCard(done: Boolean, signs: Boolean, proOwned: Boolean, familyUnsold: Boolean): Boolean =
            !done && signs && !proOwned && !familyUnsold
    }
}
