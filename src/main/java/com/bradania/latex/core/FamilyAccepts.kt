package com.bradania.latex.core

import com.bradania.family.InboxAccepts
import com.bradania.family.InboxItem
import java.time.Instant

/**
 * What this app lets the others see, and getting that answer right.
 *
 * This is a **policy**, not a flag: it re-derives the answer on every run.
 *
 * No platform types: this is a decision, not I/O.
 */
object FamilyAccepts {

    /**
     * The kinds this app actually takes.
     *
     * A literal list, not `InboxItem.Kind.entries`: a new kind is accepted only
     * because somebody wrote it down here.
     */
    val KINDS: List<InboxItem.Kind> = listOf(
        InboxItem.Kind.QUOTE,
        InboxItem.Kind.CITE,
        InboxItem.Kind.FORMULA,
    )

    /**
     * What to write, [Change.Remove] to delete, or null when there is nothing to do.
     *
     * When [reading] is false, an existing value is removed.
     */
    fun change(existing: String?, reading: Boolean, now: Instant): Change? {
        // Turning reading off with nothing stored needs no change; with something stored it means
        // Remove.
        if (!reading) return existing?.let { Change.Remove }
        // The fresh value carries the current time as well as the kinds.
        val next = InboxAccepts.of(now, KINDS)

        // Compare as parsed kinds, not as bytes; a string that cannot be decoded
        // counts as absent and is rewritten.
        val theirs = existing?.let { runCatching { InboxAccepts.decode(it) }.getOrNull() }
        // Only kinds are compared, so a value that differs only in its time is kept and not
        // rewritten.
        return if (theirs?.kinds == next.kinds) null else Change.Write(next.encode())
    }

    /** What reconciling the flag means. */
    sealed interface Change {
        data class Write(val text: String) : Change
        data object Remove : Change
    }
}
