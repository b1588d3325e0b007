package com.bradania.latex.core

/**
 * Words of a document, sorted as a reader sees them: running [text], words in [headers] (the
 * heading titles) and [other] words (captions and footnotes), with the number of [headings],
 * [floats], [inlineMath] and [displayMath] pieces. Math, comments, verbatim, the preamble and
 * the arguments of referencing and layout commands are not words.
 */
data class WordCount(
    val text: Int = 0,
    val headers: Int = 0,
    val other: Int = 0,
    val headings: Int = 0,
    val floats: Int = 0,
    val inlineMath: Int = 0,
    val displayMath: Int = 0,
) {
    val total: Int get() = text + headers + other

    operator fun plus(o: WordCount) = WordCount(text + o.text, headers + o.headers, other + o.other,
        headings + o.headings, floats + o.floats, inlineMath + o.inlineMath, displayMath + o.displayMath)

    companion object {
        private val HEADINGS = setOf("part", "chapter", "section", "subsection", "subsubsection", "paragraph", "subparagraph")
        private val OTHER = setOf("caption", "footnote")
        private val FLOATS = setOf("figure", "figure*", "table", "table*")
        private val INCLUDES = setOf("input", "include", "subfile")
        /** Tables' braced arguments up to and with the column spec, after `\begin{name}`. */
        private val COLUMNS = mapOf("tabular" to 1, "array" to 1, "tabular*" to 2, "tabularx" to 2)
        /** Commands whose first braced argument is a name, a key or a path, not prose. */
        private val CODE = setOf("label", "ref", "eqref", "autoref", "cref", "Cref", "pageref", "cite", "citep", "citet",
            "parencite", "textcite", "autocite", "nocite", "includegraphics", "input", "include", "subfile", "usepackage",
            "documentclass", "begin", "end", "url", "href", "bibliography", "bibliographystyle", "addbibresource",
            "vspace", "hspace", "setlength", "newcommand", "renewcommand", "thispagestyle", "pagestyle")

        /** Han ideographs and Japanese kana: each one is a word of its own. */
        fun isLogogram(cp: Int): Boolean = when (Character.UnicodeScript.of(cp)) {
            Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> true
            else -> false
        }

        /** The counts of one file and the `\input`/`\include` targets it names, in order. */
        fun count(text: String): Pair<WordCount, List<String>> {
            // Comments and verbatim are tokens of their own, which are never counted.
            val toks = TeXTokens(text)
            val tokens = toks.tokens
            val includes = ArrayList<String>()
            val begin = tokens.indices.firstOrNull { toks.beginName(it) == "document" }
            val bodyStart = begin?.let { toks.group(it + 1)?.end } ?: 0
            val bodyEnd = tokens.indices.firstOrNull { toks.endName(it) == "document" }?.let { tokens[it].start } ?: text.length
            // Each character is marked: 0 prose, 1 heading title, 2 caption or footnote, -1 not words.
            val kind = IntArray(text.length) { if (it in bodyStart until bodyEnd) 0 else -1 }
            var c = WordCount()
            for (m in MathRegions.all(toks)) {
                for (k in m.start until minOf(m.end, text.length)) kind[k] = -1
                if (m.start in bodyStart until bodyEnd) c = if (m.display) c.copy(displayMath = c.displayMath + 1) else c.copy(inlineMath = c.inlineMath + 1)
            }
            for (i in tokens.indices) {
                val name = toks.commandName(i) ?: continue
                if (name in INCLUDES) toks.group(i + 1)?.let { includes += text.substring(it.contentStart, it.contentEnd).trim() }
                if (tokens[i].start !in bodyStart until bodyEnd) continue
                toks.beginName(i)?.let { if (it in FLOATS) c = c.copy(floats = c.floats + 1) }
                val mark = when (name) { in HEADINGS -> 1; in OTHER -> 2; in CODE -> -1; else -> continue }
                if (mark == 1) c = c.copy(headings = c.headings + 1)
                val call = toks.call(i, 1, 1)
                for (o in call.optionals) for (k in o.start until o.end) kind[k] = -1
                for (a in call.required) for (k in a.start until a.end) if (kind[k] >= 0) kind[k] = mark
                // An environment's optional argument (a float's placement) and a table's column spec are not
                // words; the table's are read from the name's closing brace on.
                if (name == "begin") {
                    val after = COLUMNS[toks.beginName(i)]?.let { n -> toks.call(call.end - 1, 1, n).run { optionals + required } }
                    for (a in after ?: listOfNotNull(toks.optional(call.end))) for (k in a.start until a.end) kind[k] = -1
                }
            }
            val counts = IntArray(3)
            for (t in tokens) {
                if (t.kind != TeXTokens.Kind.TEXT) continue
                var inWord = false
                var k = t.start
                while (k < t.end) {
                    val cp = text.codePointAt(k)
                    val at = kind[k]
                    when {
                        at < 0 -> inWord = false
                        isLogogram(cp) -> { counts[at]++; inWord = false }
                        Character.isLetterOrDigit(cp) -> { if (!inWord) counts[at]++; inWord = true }
                        cp == '\''.code || cp == 0x2019 || cp == '-'.code -> Unit
                        else -> inWord = false
                    }
                    k += Character.charCount(cp)
                }
            }
            c = c.copy(text = counts[0], headers = counts[1], other = counts[2])
            return c to includes
        }

        /**
         * Counts per file from [root] down through the files it includes, in reading order,
         * each file once; [read] gives a file's text and [resolve] the file an include names.
         */
        fun project(root: String, read: (String) -> String?, resolve: (String) -> String?): List<Pair<String, WordCount>> {
            val out = ArrayList<Pair<String, WordCount>>()
            val seen = HashSet<String>()
            fun walk(path: String) {
                if (!seen.add(path)) return
                val (counts, includes) = count(read(path) ?: return)
                out += path to counts
                for (target in includes) resolve(target)?.let(::walk)
            }
            walk(root)
            return out
        }
    }
}
