package com.bradania.latex.core

/**
 * The prompt and the reply parsing for vision-model formula recognition, separate from the transport.
 */
object VisionMath {

    /** Longest side, in pixels, of the image sent to the model. */
    const val MAXIMUM_SIDE = 1600

    const val SYSTEM = "You transcribe mathematical formulas from images into LaTeX."

    /** Asks for up to [candidates] readings, most likely first. */
    fun prompt(candidates: Int): String =
        "Transcribe the mathematical formula in the image into LaTeX. " +
            "Reply with the LaTeX only: no \$ or \\[ \\] delimiters, no code fences, no explanation. " +
            "If you are unsure, give up to $candidates readings, one per line, the most likely first. " +
            "If the image has no formula, reply with an empty line."

    /** A leading number or bullet is list formatting from the reply, not LaTeX. */
    private val listMark = Regex("^(?:\\d{1,2}[.)]|[-*•])\\s+")

    /**
     * Clean lines of the reply: list marks are stripped, and empty lines, code fences and prose
     * are dropped since they cannot be LaTeX.
     */
    fun candidates(reply: String, limit: Int = 3): List<String> {
        val lines = reply.lines()
            .map { it.trim().withoutListMark() }
            .filter { it.isNotEmpty() && !it.startsWith("```") && !it.isProse() }
        return FormulaText.candidates(lines, limit)
    }

    /**
     * Only the mark and the whitespace after it go: "2) x^2" becomes "x^2", while "1.5 x" is kept
     * whole.
     */
    private fun String.withoutListMark(): String = listMark.find(this)?.let { substring(it.range.last + 1) } ?: this

    /** Three plain words and no backslash: prose, not a formula. */
    private fun String.isProse(): Boolean {
        // A backslash keeps the line whatever its words.
        if (contains('\\')) return false
        val words = split(' ').map { word -> word.trim('.', ',', ':', ';', '!', '?') }
        // Only letter-only words of three or more letters count, after trailing punctuation is
        // trimmed: "No formula found here." is prose, "x + y = z" is not.
        return words.count { word -> word.length >= 3 && word.all { it in 'A'..'Z' || it in 'a'..'z' } } >= 3
    }
}
