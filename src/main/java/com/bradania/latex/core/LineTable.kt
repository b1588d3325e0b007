package com.bradania.latex.core

// Shared symbol table for the line diff: each distinct line gets a small Int
// id, so diffing compares numbers instead of strings.
internal class LineTable {
    /**
     * numbers and lines are inverse: lines[id] is the text numbered id. Ids run densely from 0 in
     * first-seen order.
     */
    private val numbers = HashMap<String, Int>()
    private val lines = ArrayList<String>()

    // Split a text into lines, keeping their terminators, and number them.
    fun add(text: String): List<Int> {
        val out = ArrayList<Int>()
        var from = 0
        while (from < text.length) {
            val nl = text.indexOf('\n', from)
            // The newline stays with its line, so a last line without one gets a different id from
            // the same text with one.
            val to = if (nl < 0) text.length else nl + 1
            out.add(number(text.substring(from, to)))
            from = to
        }
        return out
    }

    // Number already split lines directly.
    fun add(lines: List<String>): List<Int> = lines.map(::number)

    // Rebuild the text of a list of numbers.
    fun text(numbers: List<Int>): String = numbers.joinToString("") { lines[it] }

    /**
     * The block runs only for unseen lines, and the new id is the index just appended.
     */
    private fun number(line: String): Int = numbers.getOrPut(line) {
        lines.add(line)
        lines.size - 1
    }
}
