package com.bradania.latex.core

/**
 * Pure, dependency-free LaTeX syntax highlighter.
 * It produces a list of [Span]s (comment, command, environment
 * name, math, brace). It does not parse the grammar fully.
 */
object LaTeXHighlighter {
    enum class Kind { COMMENT, COMMAND, ENVIRONMENT, MATH, BRACE }
    data class Span(val kind: Kind, val start: Int, val end: Int)

    private fun isLetter(c: Char) = c in 'A'..'Z' || c in 'a'..'z' || c == '@'

    /**
     * Spans are half-open [start, end) and come in scan order, except that a MATH span is added
     * when it closes, after any spans inside it. For example, "\begin{doc}" gives COMMAND 0..6,
     * BRACE 6..7, ENVIRONMENT 7..10 and BRACE 10..11.
     */
    fun spans(text: String): List<Span> {
        val out = ArrayList<Span>()
        val n = text.length
        var i = 0
        var mathStart = -1
        var mathCloser = ""

        fun closeMath(end: Int) {
            if (mathStart >= 0) out.add(Span(Kind.MATH, mathStart, end))
            mathStart = -1
            mathCloser = ""
        }

        while (i < n) {
            val c = text[i]
            when {
                // line comment: to end of line
                c == '%' -> {
                    var j = i
                    while (j < n && text[j] != '\n') j++
                    out.add(Span(Kind.COMMENT, i, j))
                    i = j
                }
                // close inline/display math
                mathStart >= 0 && mathCloser.isNotEmpty() && text.startsWith(mathCloser, i) -> {
                    val w = mathCloser.length
                    closeMath(i + w)
                    i += w
                }
                // commands; \( and \[ outside math open math
                c == '\\' && i + 1 < n -> {
                    val next = text[i + 1]
                    // Inside math, "\(" and "\[" fall through and become plain COMMAND spans.
                    if (mathStart < 0 && (next == '(' || next == '[')) {
                        // open inline/display math
                        mathStart = i
                        mathCloser = if (next == '(') "\\)" else "\\]"
                        i += 2
                    } else {
                        var j = i + 1
                        // A non-letter after the backslash is a one-character control symbol, so
                        // "\%" and "\$" never start a comment or math.
                        if (isLetter(next)) while (j < n && isLetter(text[j])) j++ else j++
                        out.add(Span(Kind.COMMAND, i, j))
                        val name = text.substring(i + 1, j)
                        // \begin{name} / \end{name} -> colour the env name
                        if ((name == "begin" || name == "end") && j < n && text[j] == '{') {
                            var k = j + 1
                            while (k < n && text[k] != '}' && text[k] != '\n') k++
                            if (k < n && text[k] == '}') {
                                out.add(Span(Kind.BRACE, j, j + 1))
                                out.add(Span(Kind.ENVIRONMENT, j + 1, k))
                                out.add(Span(Kind.BRACE, k, k + 1))
                                j = k + 1
                            }
                        }
                        i = j
                    }
                }
                // $ ... $ / $$ ... $$ math
                c == '$' && mathStart < 0 -> {
                    val dbl = i + 1 < n && text[i + 1] == '$'
                    mathStart = i
                    mathCloser = if (dbl) "\$\$" else "\$"
                    i += if (dbl) 2 else 1
                }
                mathStart < 0 && (c == '{' || c == '}' || c == '[' || c == ']') -> {
                    out.add(Span(Kind.BRACE, i, i + 1))
                    i++
                }
                else -> i++
            }
        }
        // Unterminated math runs to the end of the text.
        if (mathStart >= 0) closeMath(n)
        return out
    }
}
