package com.bradania.latex.core

/**
 * A three-way, line-level merge of text — pure Kotlin over [LineDiff]. Edits to different regions
 * of the same file are both kept; where both sides changed the same stretch of text differently,
 * the merge records a conflict for a person to settle.
 */
object TextMerge {

    /** The limit on differences computed for each side of a merge. */
    const val MAX_DIFFERENCES = 2000

    /** The largest text the merge will take on. */
    const val MAX_BYTES = 4 * 1024 * 1024

    /** The text of [data] when it is worth merging as text, else `null`. */
    fun text(data: ByteArray): String? {
        // A zero byte marks the data as not text, and oversized input is refused before any
        // decoding.
        if (data.size > MAX_BYTES || data.any { it.toInt() == 0 }) return null
        return utf8OrNull(data)
    }

    /** One piece of the merged document: a stretch both sides agree on, or a conflict only a person can settle. */
    sealed interface Chunk {
        data class Clean(val text: String) : Chunk
        data class Conflict(val base: String, val ours: String, val theirs: String) : Chunk
    }

    /** A merge: [chunks] divide the result into text kept as-is and conflicts awaiting an answer. */
    data class Result(val chunks: List<Chunk>) {
        val conflicts: Int get() = chunks.count { it is Chunk.Conflict }

        /** The document when there are no conflicts; `null` otherwise. */
        val text: String? get() = if (conflicts == 0) resolved(emptyList()) else null

        /**
         * The document with the i-th conflict taken from [answers]`[i]`, in the order the
         * conflicts appear.
         */
        fun resolved(answers: List<String>): String {
            // Counts conflicts only, so answers[i] goes to the i-th conflict whatever clean chunks
            // lie between.
            var index = 0
            return chunks.joinToString(separator = "") { chunk ->
                when (chunk) {
                    is Chunk.Clean -> chunk.text
                    // A conflict without an answer in the list contributes empty text.
                    is Chunk.Conflict -> answers.getOrElse(index++) { "" }
                }
            }
        }
    }

    /** One change, tagged by side (0 = ours, 1 = theirs). */
    private class Sided(val side: Int, val change: LineDiff.Change)

    /**
     * Merge [ours] and [theirs] against their common ancestor [base]. Results concatenate to the
     * combined document.
     */
    fun merge(base: String, ours: String, theirs: String): Result {
        /**
         * One table for all three texts, so the line ids compared below come from the same table.
         */
        val lines = LineTable()
        val ancestor = lines.add(base)
        val mine = lines.add(ours)
        val others = lines.add(theirs)
        val oursDiff = LineDiff.changes(ancestor, mine, MAX_DIFFERENCES)
        val theirsDiff = LineDiff.changes(ancestor, others, MAX_DIFFERENCES)

        /**
         * Clustering below needs the changes ordered by ancestor start; at equal starts ours comes
         * first.
         */
        val changes = (oursDiff.map { Sided(0, it) } + theirsDiff.map { Sided(1, it) })
            .sortedWith(compareBy({ it.change.oldStart }, { it.side }))

        val chunks = mutableListOf<Chunk>()
        var position = 0
        var index = 0
        while (index < changes.size) {
            // A cluster of changes from both sides that overlap in the ancestor lines they replace.
            val start = changes[index].change.oldStart
            var end = changes[index].change.oldEnd
            var next = index + 1
            // Uses <= so a change starting exactly where the cluster ends joins it: ours replacing
            // 2..4 and theirs inserting at 4 form one cluster.
            while (next < changes.size && changes[next].change.oldStart <= end) {
                end = maxOf(end, changes[next].change.oldEnd)
                next += 1
            }
            val cluster = changes.subList(index, next)
            // Ancestor lines between the previous cluster and this one are untouched by both
            // sides.
            clean(lines, chunks, ancestor.subList(position, start))
            val oursEdit = side(0, cluster, start, end, mine)
            val theirsEdit = side(1, cluster, start, end, others)
            when {
                oursEdit != null && theirsEdit == null -> clean(lines, chunks, oursEdit)
                oursEdit == null && theirsEdit != null -> clean(lines, chunks, theirsEdit)
                // Both sides made the same edit, so it is kept once without a conflict.
                oursEdit != null && oursEdit == theirsEdit -> clean(lines, chunks, oursEdit)
                oursEdit == null || theirsEdit == null -> {}
                else -> chunks += Chunk.Conflict(
                    lines.text(ancestor.subList(start, end)),
                    lines.text(oursEdit),
                    lines.text(theirsEdit),
                )
            }
            position = end
            index = next
        }
        clean(lines, chunks, ancestor.subList(position, ancestor.size))
        return Result(chunks)
    }

    /** The side's version of the cluster: its edits plus the shared lines around them; `null` when it made none. */
    private fun side(which: Int, region: List<Sided>, start: Int, end: Int, lines: List<Int>): List<Int>? {
        val own = region.filter { it.side == which }.map { it.change }
        val first = own.firstOrNull() ?: return null
        val last = own.last()
        // Widens the side's edits to the whole cluster span using its unchanged lines around them.
        // Cluster 2..6, own change old 3..5 to new 3..4: subList(2, 5).
        return lines.subList(first.newStart - (first.oldStart - start), last.newEnd + (end - last.oldEnd))
    }

    /** Append the lines [from] to the running clean text, starting a clean chunk only when there is text to hold. */
    private fun clean(lines: LineTable, chunks: MutableList<Chunk>, from: List<Int>) {
        if (from.isEmpty()) return
        val text = lines.text(from)
        val last = chunks.lastOrNull()
        // Adjacent clean text joins the previous chunk, so two Clean chunks never sit side by
        // side.
        if (last is Chunk.Clean) chunks[chunks.lastIndex] = Chunk.Clean(last.text + text)
        else chunks += Chunk.Clean(text)
    }
}
