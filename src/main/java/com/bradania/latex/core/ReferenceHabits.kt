/*
 * Snapshots a document's citation state and counts keys added between two snapshots.
 */
package com.bradania.latex.core

import kotlinx.serialization.Serializable

/** Saved writing habits. Added references mean added citation keys. */
@Serializable
data class ReferenceHabits(val linked: Boolean, val cited: Int, val entries: Int, val origin: BibOrigin) {
    companion object {
        fun of(linked: Boolean, citedKeys: Int, bibEntries: List<BibEntry>) = ReferenceHabits(linked, citedKeys, bibEntries.size, BibOrigin.of(bibEntries))
        /**
         * Zero if there is no earlier snapshot or either is linked; otherwise the growth in cited
         * keys, floored at zero: 3 to 5 gives 2, and 5 to 3 gives 0.
         */
        fun added(before: ReferenceHabits?, now: ReferenceHabits): Int =
            if (before == null || before.linked || now.linked) 0 else maxOf(0, now.cited - before.cited)
    }
}
