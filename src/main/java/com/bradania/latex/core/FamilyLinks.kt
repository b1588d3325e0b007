package com.bradania.latex.core

import com.bradania.family.CollectionLinks
import java.time.Instant

/**
 * `FamilyLinks` — the shared CollectionLinks model directly: normalization
 * (one row per collection, subcollection capability sticky, deterministic
 * order) and the write discipline — equal normalized rows never rewrite.
 * No filesystem here.
 */
object FamilyLinks {

    /** One row per collection (subcollection capability sticky), ordered
     *  deterministically. */
    fun normalized(links: List<CollectionLinks.Link>): List<CollectionLinks.Link> {
        val byCollection = LinkedHashMap<Triple<String, String, String>, CollectionLinks.Link>()
        for (link in links) {
            val key = Triple(link.edition, link.library, link.collection)
            val existing = byCollection[key]
            // A later row for a key replaces the earlier one unless the stored row already has
            // subcollections. Example: true then false keeps true; false then true ends true.
            if (existing?.subcollections == true) continue // once capable, stays
            byCollection[key] = link
        }
        return byCollection.values.sortedWith { a, b -> normalizedCompare(a, b) }
    }

    /** What (if anything) must be written for the given state: `null` =
     *  no write. `fileThere` tells whether the file exists on disk. */
    fun toWrite(
        existing: CollectionLinks?,
        fileThere: Boolean,
        links: List<CollectionLinks.Link>,
        now: Instant,
    ): CollectionLinks? {
        val rows = normalized(links)
        // Equal normalized rows mean no write, so the stored timestamp changes only when content
        // does.
        if (existing != null && existing.collections == rows) return null
        // If the file exists but no existing record was passed in, an empty record is still
        // written.
        if (existing == null && rows.isEmpty() && !fileThere) return null
        return CollectionLinks(now, rows)
    }

    /**
     * The shared normalized order: by edition, then library, then
     * collection, each compared with `swiftOrder`.
     */
    private fun normalizedCompare(a: CollectionLinks.Link, b: CollectionLinks.Link): Int {
        swiftOrder(a.edition, b.edition).let { if (it != 0) return it }
        swiftOrder(a.library, b.library).let { if (it != 0) return it }
        return swiftOrder(a.collection, b.collection)
    }
}
