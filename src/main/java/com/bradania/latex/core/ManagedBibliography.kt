package com.bradania.latex.core

import com.bradania.family.PaperRef

/**
 * Regenerates a collection's managed bibliography file and tells whether the copy on disk is
 * still the one that was written.
 */
object ManagedBibliography {

    enum class DiskState { ABSENT, OURS, EDITED_BY_HAND }

    /** ABSENT when missing or whitespace only; OURS when it still hashes to what was written. */
    fun state(data: kotlin.ByteArray?, writtenSHA256: String?): DiskState {
        // Only space, tab, CR and LF count as blank. Any other byte makes the file present.
        if (data == null || data.all { it == ' '.code.toByte() || it == '\n'.code.toByte() || it == '\r'.code.toByte() || it == '\t'.code.toByte() })
            return DiskState.ABSENT
        // A null written hash never matches, so an existing file without one reads as edited by
        // hand.
        return if (ProjectSnapshot.sha256(data) == writtenSHA256) DiskState.OURS
        else DiskState.EDITED_BY_HAND
    }

    fun sha256(text: String): String = ProjectSnapshot.sha256(text.toByteArray())

    data class Rendered(val text: String, val keys: List<String>)

    /** The whole file, regenerated from the collection. */
    fun render(
        current: String?,
        others: List<BibEntry>,
        members: List<BradaniaPaper>,
        catalogue: (PaperRef) -> BradaniaPaper?,
        cited: Set<String>,
        header: List<String>,
    ): Rendered {
        val text = current ?: ""
        // First entry wins for a key that appears more than once.
        val otherByKey = HashMap<String, BibEntry>()
        // Keys are lowercased, so a clash ignores case.
        for (e in others) otherByKey.putIfAbsent(e.key.lowercase(), e)
        val elsewhere = ReferenceKeys.Index(others)

        val written = mutableListOf<Pair<String, String>>()
        val taken = otherByKey.keys.toMutableSet()
        val done = HashSet<PaperRef>()
        val rekey = mutableListOf<BradaniaPaper>()

        val memberRefs = members.map { it.ref }.toSet()
        val pinsSeen = HashSet<PaperRef>()
        for ((e, range) in BibTeX.spans(text)) {
            val ref = ReferenceKeys.ref(e) ?: continue
            // Only the first entry for a paper is considered. Later duplicates are dropped.
            if (!pinsSeen.add(ref)) continue
            val inCollection = ref in memberRefs
            // Neither a member nor cited: dropped, and marked done so it is not added back below.
            if (!inCollection && e.key !in cited) { done.add(ref); continue }
            val paper = catalogue(ref)
            if (ref in elsewhere.pins) { done.add(ref); continue }
            val key = e.key.lowercase()
            // The key is held by another file. If that entry is the same paper, it is dropped
            // here. A non-member is re-keyed. A member stays out of done and is re-added below.
            if (key in taken) {
                if (otherByKey[key]?.let { paper != null && PaperMatch.of(it, paper) == PaperMatch.SAME } == true) {
                    done.add(ref)
                } else if (paper != null && !inCollection) {
                    rekey.add(paper)
                }
                // Key clash: members are picked up again below under a free key.
                continue
            }
            done.add(ref)
            taken.add(key)
            // Without a catalogue record, the entry's own text is kept, trimmed.
            val entryText = paper?.let { ReferenceKeys.entry(it, e.key) } ?: text.substring(range).trimBlank()
            written.add(e.key to entryText)
        }
        // Sorting by ref keeps suffix numbering the same from run to run.
        val fresh = (members.filter { it.ref !in done } + rekey).sortedWith { a, b ->
            swiftOrder(a.ref.toString(), b.ref.toString())
        }
        for (paper in fresh) {
            if (!done.add(paper.ref)) continue
            // Already present in another file: it is not written again here.
            if (elsewhere.present(paper) != null) continue
            var n = 0
            var key = paper.citeKey
            var skipped = false
            // Find a free key by appending suffixes; stop early if another file already holds
            // the same paper under that key.
            while (true) {
                val existing = otherByKey[key.lowercase()]
                val blocked: Boolean =
                    if (existing != null) {
                        if (PaperMatch.of(existing, paper) != PaperMatch.SAME) true
                        else { skipped = true; false }
                    } else key.lowercase() in taken
                // Tries citeKey, then citeKey plus suffix(1), suffix(2) and so on.
                if (blocked) { n += 1; key = paper.citeKey + ReferenceKeys.suffix(n); continue }
                break
            }
            if (skipped) continue
            taken.add(key.lowercase())
            written.add(key to ReferenceKeys.entry(paper, key))
        }
        written.sortWith { a, b ->
            val x = a.first.lowercase(); val y = b.first.lowercase()
            // Case-insensitive order, with ties broken case-sensitively so the output is
            // deterministic.
            if (x != y) swiftOrder(x, y) else swiftOrder(a.first, b.first)
        }

        // A header ["a"] with one entry E gives "% a\n\nE\n". No header and no entries give an
        // empty file.
        val out = StringBuilder(header.joinToString("\n") { "% $it" })
        if (out.isNotEmpty()) out.append("\n\n")
        written.joinTo(out, separator = "\n\n") { it.second }
        if (written.isNotEmpty()) out.append('\n')
        return Rendered(out.toString(), written.map { it.first })
    }
}
