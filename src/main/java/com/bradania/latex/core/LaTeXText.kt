package com.bradania.latex.core

/** Helpers for LaTeX reference/citation inserts. Pure. */
object LaTeXText {

    /** Escape a plain-text string for use inside a LaTeX document. */
    fun escape(s: String): String = buildString {
        // Each character is mapped once, so the braces in the output are never escaped again.
        for (c in s) when (c) {
            '\\' -> append("\\textbackslash{}")
            '{' -> append("\\{")
            '}' -> append("\\}")
            '$' -> append("\\$")
            '&' -> append("\\&")
            '#' -> append("\\#")
            '%' -> append("\\%")
            '_' -> append("\\_")
            '^' -> append("\\textasciicircum{}")
            '~' -> append("\\textasciitilde{}")
            '\u2018' -> append("`"); '\u2019' -> append("'")
            '\u201C' -> append("``"); '\u201D' -> append("''")
            '\u2013' -> append("--"); '\u2014' -> append("---")
            '\n', '\r' -> append(' ')
            else -> append(c)
        }
    }

    /** `\cite{key}` or `\cite[p.~page]{key}`. */
    fun cite(key: String, page: String? = null): String =
        if (page.isNullOrEmpty()) "\\cite{$key}" else "\\cite[p.~${escape(page)}]{$key}"

    /** A quotation tagged with its source citation. */
    fun quote(text: String, key: String, page: String?): String =
        "``${escape(text.trim())}'' ${cite(key, page)}"
}
