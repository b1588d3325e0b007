package com.bradania.latex.core

import com.bradania.family.Catalogue
import com.bradania.family.InboxItem

/**
 * The latest catalogue this device has seen from each edition, merged into one snapshot, plus
 * every inbox request waiting to be decided.
 *
 * Catalogues are parsed once and cached against their change stamp, so an unchanged catalogue is
 * not decoded again.
 *
 * An edition that cannot be read or cannot be decoded simply contributes nothing.
 */
class FamilyCatalog(private val files: FamilyFiles?) {
    /** What we remember of one edition: where the file had come to, and what it held. */
    private class Cached(val stamp: String?, val hash: Int, val catalogue: Catalogue)

    private val cache = HashMap<String, Cached>()
    private var snapshot = CatalogSnapshot.EMPTY

    /** Re-reads only the catalogues that have actually changed, and hands back the merged snapshot. */
    @Synchronized
    fun refresh(): CatalogSnapshot {
        // A listing that fails counts as empty, so every cached edition is dropped.
        val found = files?.let { runCatching { it.catalogues() }.getOrNull() }.orEmpty()
        // Editions appearing or disappearing are enough on their own to rebuild the snapshot.
        var changed = found.map { it.edition }.toSet() != cache.keys
        cache.keys.retainAll(found.map { it.edition }.toSet())

        for (file in found) {
            val had = cache[file.edition]
            // While the change stamp holds, decode() never runs.
            if (had != null && file.stamp != null && had.stamp == file.stamp) continue

            val text = runCatching { file.read() }.getOrNull()
            if (text == null) {
                // An unreadable file leaves the merge; the snapshot is rebuilt only if that
                // edition had been cached.
                if (cache.remove(file.edition) != null) changed = true
                continue
            }
            // Same content under a new or missing stamp: keep the parsed catalogue.
            if (had != null && had.hash == text.hashCode()) {
                // Storing the new stamp lets the next refresh skip reading; the catalogue is
                // unchanged, so the snapshot is too.
                cache[file.edition] = Cached(file.stamp, had.hash, had.catalogue)
                continue
            }
            val catalogue = runCatching { Catalogue.decode(text) }.getOrNull()
            if (catalogue == null) {
                // It no longer decodes; stop merging it.
                if (cache.remove(file.edition) != null) changed = true
                continue
            }
            cache[file.edition] = Cached(file.stamp, text.hashCode(), catalogue)
            changed = true
        }

        // Otherwise the same snapshot instance is handed back.
        if (changed) snapshot = CatalogSnapshot(cache.values.map { it.catalogue })
        return snapshot
    }

    /** Oldest first; entries that cannot be read or decoded are left out. */
    fun inbox(): List<Pair<InboxEntry, InboxItem>> =
        files?.let { runCatching { it.inbox() }.getOrNull() }.orEmpty()
            .mapNotNull { e -> runCatching { e to InboxItem.decode(e.text) }.getOrNull() }
            .sortedBy { it.second.createdAt }

    /** Drop it from the inbox; failures are ignored. */
    fun consume(entry: InboxEntry) {
        runCatching { files?.consume(entry) }
    }
}
