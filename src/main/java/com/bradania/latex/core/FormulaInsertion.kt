package com.bradania.latex.core

/**
 * Insertion of a recognised formula into a host editor's source: the user's
 * document text and cursor decide how the LaTeX is placed.
 */
object FormulaInsertion {

    enum class Mode(val id: String) {
        /** Inline math inside existing text. */
        INLINE("inline"),
        /** Own equation environment on an otherwise-blank line. */
        DISPLAY("display"),
    }

    /**
     * The mode to apply, or null when the cursor is inside an existing math
     * region.
     */
    fun mode(text: String, cursor: Int): Mode? {
        // Inside math, the caller inserts the bare LaTeX, because mode null leaves it unwrapped.
        if (MathRegions.at(text, cursor) != null) return null
        // An out-of-range cursor is clamped to the text's ends before the line is found.
        val at = cursor.coerceIn(0, text.length)
        val line = text.substring(TeXSource.lineStart(text, at), TeXSource.lineEnd(text, at))
        // A line holding only whitespace counts as blank and gets an equation environment.
        return if (line.isBlank()) Mode.DISPLAY else Mode.INLINE
    }

    /** Wrap [latex] for [mode]; null wraps the bare expression. */
    fun snippet(latex: String, mode: Mode?): Snippet = when (mode) {
        null -> Snippet(latex)
        Mode.INLINE -> Snippet("\$$latex\$")
        Mode.DISPLAY -> Snippet("\\begin{equation}\n  $latex\n\\end{equation}")
    }
}
