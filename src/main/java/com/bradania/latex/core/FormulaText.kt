package com.bradania.latex.core

/**
 * Cleans recognised formula readings into the candidates a person picks from.
 */
object FormulaText {

    /** Delimiters a reading may come wrapped in; the longer `$$` is tried before `$`. */
    private val delimiters = listOf("$$" to "$$", "\\[" to "\\]", "\\(" to "\\)", "$" to "$")

    private val whiteSpace = Regex("\\s+")

    /**
     * The readings in the order given: trimmed, unwrapped from one pair of math delimiters, with
     * runs of white space made one space. Blank and repeated readings are dropped, and at most
     * [limit] are kept.
     */
    fun candidates(readings: List<String>, limit: Int = 3): List<String> =
        readings.asSequence()
            .map(::clean)
            .filter(String::isNotEmpty)
            .distinct()
            .take(limit)
            .toList()

    private fun clean(reading: String): String {
        var text = reading.trim()
        for ((open, close) in delimiters) {
            // "$" alone is shorter than its two delimiters, so it is left as it is; so is
            // "$a$ + $b$", whose inside holds the closing delimiter again.
            if (text.length < open.length + close.length || !text.startsWith(open) || !text.endsWith(close)) continue
            val inside = text.substring(open.length, text.length - close.length)
            if (!inside.contains(close)) text = inside.trim()
            break
        }
        return text.replace(whiteSpace, " ")
    }
}
