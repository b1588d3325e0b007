package com.bradania.latex.core

// Map between the two coordinates the document has: the line (number) and
// the offset (UTF-16 code units — what a Kotlin String and the editor talk).
class LineIndex(text: String) {
    // starts[k] = offset where line k + 1 begins; starts[0] = 0. An empty
    // text has exactly one (empty) line.
    private val starts: IntArray = buildList {
        add(0)
        // k + 1 is the offset just past the newline, so a final newline adds an empty last line.
        text.forEachIndexed { k, ch -> if (ch == '\n') add(k + 1) }
    }.toIntArray()

    // 1-based line containing [offset]; an offset right after a newline
    // counts as the line starting there.
    fun line(offset: Int): Int {
        val k = starts.binarySearch(offset)
        return if (k >= 0) k + 1 else -k - 1
    }

    // Offset where [line] (1-based) begins; lines outside the range clamp to
    // the first or last line's start instead of throwing.
    fun start(line: Int): Int = starts[(line - 1).coerceIn(0, starts.size - 1)]

    /**
     * This includes the empty line after a final newline.
     */
    val count: Int
        get() = starts.size
}
