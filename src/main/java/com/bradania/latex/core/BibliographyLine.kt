package com.bradania.latex.core

/**
 * Registers a bibliography file in a main document. Pure: text in, a text edit out, or null
 * when the file is already registered or there is no place to put the new line.
 *
 * With `biblatex` (loaded via `\usepackage` or already using `\addbibresource`) an
 * `\addbibresource` line is added; otherwise the file is appended to the last
 * `\bibliography{...}`, or a new `\bibliography` is inserted before `\end{document}`.
 */
object BibliographyLine {

    class Change(val line: String, val text: String)

    /**
     * @param bib the bib file's name as it is referenced (`refs.bib` or `sub/refs.bib`).
     * @return the edit, or null when this bib is already registered (or no anchor for the
     *   new line is found).
     */
    fun missing(main: String, bib: String): Change? {
        /**
         * Match offsets found in the masked text are used to cut main, so both must have the same
         * length.
         */
        val source = TeXSource.masked(main)
        val stem = bib.removeSuffix(".bib")
        val adds = ADD.findAll(source).toList()
        val bibliographies = BIBLIOGRAPHY.findAll(source).toList()

        /**
         * An \addbibresource entry must name the file with its .bib suffix, but a \bibliography
         * entry may use either the stem or the full name.
         */
        if (adds.any { it.groupValues[1].trim() == bib }) return null
        if (bibliographies.any { m ->
                m.groupValues[1].split(',').map { it.trim() }
                    .any { it == stem || it == bib }
            }
        ) return null

        // biblatex: add an \addbibresource line after the last one, or before \begin{document}.
        if (adds.isNotEmpty() || BIBLATEX.containsMatchIn(source)) {
            val line = "\\addbibresource{$bib}"
            adds.lastOrNull()?.let { last ->
                val at = TeXSource.lineEnd(source, last.range.last)
                return Change(line, main.substring(0, at) + "\n" + line + main.substring(at))
            }
            val begin = source.indexOf("\\begin{document}")
            if (begin >= 0) {
                return Change(line, main.substring(0, begin) + line + "\n" + main.substring(begin))
            }
            return null
        }

        // Reuse an existing \bibliography by adding to its argument.
        bibliographies.lastOrNull()?.let { m ->
            val raw = m.groupValues[1]
            // For example, an argument of "a, b " with refs.bib becomes "a, b,refs", and a blank
            // argument becomes just "refs".
            val joined = if (raw.isBlank()) stem else raw.trimEnd() + "," + stem
            val close = m.range.last
            val replaced = "\\bibliography{$joined}"
            // The closing brace at close is kept, and only the argument text between the braces is
            // replaced.
            val edited = main.substring(0, m.groups[1]!!.range.first.coerceAtMost(close)) +
                joined + main.substring(close)
            return Change(replaced, edited)
        }

        // No bibliography at all yet: add one line near the end of the document, with a
        // style if the project does not declare one.
        val end = source.lastIndexOf("\\end{document}")
        if (end < 0) return null
        /**
         * A plain style is added only when the source has no \bibliographystyle at all.
         */
        val style = if ("\\bibliographystyle" in source) "" else "\\bibliographystyle{plain}\n"
        val line = style + "\\bibliography{$stem}"
        val before = main.substring(0, end)
        /**
         * Start the new line on its own line even when the text before \end{document} lacks a
         * newline.
         */
        val sep = if (before.isEmpty() || before.endsWith("\n")) "" else "\n"
        return Change(line, before + sep + line + "\n" + main.substring(end))
    }

    private val ADD = Regex("""\\addbibresource\s*(?:\[[^\]]*\])?\s*\{([^}]*)\}""")
    private val BIBLIOGRAPHY = Regex("""\\bibliography\s*\{([^}]*)\}""")
    private val BIBLATEX = Regex("""\\usepackage\s*(?:\[[^\]]*\])?\s*\{[^}]*\bbiblatex\b[^}]*\}""")
}
