package com.bradania.latex.core

/**
 * A snippet: text to insert at the cursor, with the cursor's position
 * pre-computed.
 */
data class Snippet(val text: String, val cursor: Int) {

    /** The common case: static text with the cursor before the trailing part. */
    constructor(before: String, after: String = "") : this(before + after, before.length)

    /** A copy whose continuation lines carry the indentation of the line the snippet is inserted into. */
    fun indented(indentation: String): Snippet {
        // Without a line break there is nothing to pad, so the same instance is returned.
        if (indentation.isEmpty() || !text.contains('\n')) return this
        val pad: (String) -> String = { it.replace("\n", "\n$indentation") }
        // Each half is padded on its own, so the cursor moves by the added indentation: "a\n" +
        // "b" with "  " gives "a\n  b", and cursor 2 becomes 4.
        return Snippet(pad(text.substring(0, cursor)), pad(text.substring(cursor)))
    }

    /** Apply to [into], replacing [start, end); returns the new text and cursor as a flat offset. */
    fun applied(into: String, start: Int, end: Int): Pair<String, Int> =
        "${into.substring(0, start)}$text${into.substring(end.coerceAtMost(into.length))}"
            .let { it to (start + cursor) }

    companion object {
        /** The leading spaces/tabs of the line containing [offset]. */
        fun indentation(text: String, offset: Int): String {
            // An offset past the end is clamped, so it reads the last line.
            val start = TeXSource.lineStart(text, offset.coerceAtMost(text.length))
            return text.substring(start).takeWhile { it == ' ' || it == '\t' }
        }
    }
}
