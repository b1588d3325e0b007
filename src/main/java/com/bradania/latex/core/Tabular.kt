/*
 * Models a simple LaTeX tabular as an immutable grid of cell strings, column alignments and one
 * rule flag per gap between rows, and converts it to and from LaTeX source. Every edit returns a
 * copy through the data-class copy, so the init check runs again on each result. latex() renders
 * the grid, optionally inside a table float. parse() returns null for anything it cannot
 * represent, such as spanning cells or a nested tabular. at() finds the tabular around a cursor by
 * pairing environment marks from TeXSource, then parses that slice of the text.
 */
package com.bradania.latex.core

/**
 * A simple LaTeX tabular. `rules` has rows+1 entries, one per place a rule can sit:
 * above the first row (0) through below the last (rows).
 */
data class Tabular(
    val cells: List<List<String>>,
    val alignments: List<Align>,
    /** One entry per place a rule can sit: above the first row (0) through below the last (rows). */
    val rules: List<Boolean> = Rules.HEADER.places(cells.size),
    /** \toprule, \midrule and \bottomrule rather than \hline. */
    val booktabs: Boolean = false,
    /** Cells separated by vertical bars. */
    val verticalLines: Boolean = false,
    /** Wrapped in table and centred. */
    val float: Boolean = false,
    val caption: String = "",
    val label: String = "",
) {
    init {
        // A failed check throws IllegalArgumentException, so an empty grid, a ragged row or a
        // wrong-length rules list can never exist; removeRow and removeColumn therefore keep at
        // least one row and one column.
        require(alignments.isNotEmpty() && cells.isNotEmpty() && cells.all { it.size == alignments.size } && rules.size == cells.size + 1)
    }

    val rows get() = cells.size
    val columns get() = alignments.size

    /** The preset the rules match, or null if none does. */
    val preset get() = Rules.entries.firstOrNull { it.places(rows) == rules }

    /**
     * Replaces any custom rules with the preset's pattern for the current row count.
     */
    fun withRules(r: Rules) = copy(rules = r.places(rows))

    /**
     * A row or column outside the grid matches no index, so the copy is returned unchanged.
     */
    fun cell(row: Int, column: Int, text: String) =
        copy(cells = cells.mapIndexed { r, line -> if (r == row) line.mapIndexed { c, v -> if (c == column) text else v } else line })

    fun align(column: Int, a: Align) =
        copy(alignments = alignments.mapIndexed { c, v -> if (c == column) a else v })

    /** A new blank row. Rules keep to the preset when one was in use. */
    fun insertRow(at: Int = rows): Tabular {
        // Clamps the position, so -3 inserts at the top and anything past the end appends.
        val i = at.coerceIn(0, rows)
        // A matching preset is regenerated for the new count, so HEADER stays HEADER; otherwise a
        // false rule is added at place i+1, below the new row. For example, custom [T,F,T] with a
        // row inserted at 1 becomes [T,F,F,T].
        return copy(
            cells = cells.toMutableList().also { it.add(i, MutableList(columns) { "" }) },
            rules = preset?.places(rows + 1) ?: rules.toMutableList().also { it.add(i + 1, false) },
        )
    }

    /**
     * Drops rule place at+1, the gap below the removed row, so the rule above it stays; an
     * out-of-range index or the last remaining row gives back this.
     */
    fun removeRow(at: Int) =
        if (rows <= 1 || at !in 0 until rows) this
        else copy(
            cells = cells.filterIndexed { r, _ -> r != at },
            rules = preset?.places(rows - 1) ?: rules.filterIndexed { k, _ -> k != at + 1 },
        )

    /**
     * The new column is blank and left aligned; rules are per row, so they are untouched.
     */
    fun insertColumn(at: Int = columns): Tabular {
        val i = at.coerceIn(0, columns)
        return copy(
            cells = cells.map { row -> row.toMutableList().also { it.add(i, "") } },
            alignments = alignments.toMutableList().also { it.add(i, Align.LEFT) },
        )
    }

    fun removeColumn(at: Int) =
        if (columns <= 1 || at !in 0 until columns) this
        else copy(
            cells = cells.map { row -> row.filterIndexed { c, _ -> c != at } },
            alignments = alignments.filterIndexed { c, _ -> c != at },
        )

    enum class Align(val letter: Char) { LEFT('l'), CENTER('c'), RIGHT('r') }

    /** Common placements of rules. */
    enum class Rules {
        /**
         * Order matters to preset, which takes the first match: with two rows HEADER and ALL both
         * give [T,T,T], and preset reports HEADER.
         */
        NONE, HEADER, ALL;

        /** One entry for each of the rows+1 places a rule can sit. */
        fun places(rows: Int): List<Boolean> =
            List(rows + 1) { i ->
                when (this) {
                    NONE -> false
                    ALL -> true
                    // Top and bottom always, plus below the first row when there is more than one;
                    // rows=3 gives [T,T,F,T].
                    HEADER -> i == 0 || i == rows || (i == 1 && rows > 1)
                }
            }
    }

    /** The package a booktabs table must load, or null. */
    val requiredPackage get() = "booktabs".takeIf { booktabs && rules.any { it } }

    /**
     * The LaTeX source, wrapped in a table float when [float] is set. Every line after the
     * first is prefixed with [indent].
     */
    fun latex(indent: String = ""): String {
        val lines = mutableListOf<String>()
        // Inside a float, the tabular and its rows sit two more spaces in.
        val deep = if (float) "  " else ""
        if (float) {
            lines += "\\begin{table}[htbp]"
            lines += "  \\centering"
            // Blank captions and labels are left out; the others are trimmed.
            if (caption.isNotBlank()) lines += "  \\caption{${caption.trim()}}"
            if (label.isNotBlank()) lines += "  \\label{${label.trim()}}"
        }
        // With booktabs the command follows the place, not the row content: place 0 is toprule,
        // place rows is bottomrule, and any gap between is midrule.
        fun rule(place: Int) = when {
            !booktabs -> "hline"
            place == 0 -> "toprule"
            place == rows -> "bottomrule"
            else -> "midrule"
        }
        val bar = if (verticalLines) "|" else ""
        // Vertical lines give a spec such as |l|c|r|, which is the only barred form parseTabular
        // accepts; without them it is lcr.
        lines += deep + "\\begin{tabular}{" + (if (verticalLines) "|${alignments.joinToString(bar) { it.letter.toString() }}|" else alignments.joinToString("") { it.letter.toString() }) + "}"
        // Runs rows+1 times so each rule at place r comes before row r; the last pass writes only
        // the bottom rule. Every row ends in \\, including the last.
        for (r in 0..rows) {
            if (rules[r]) lines += "$deep  \\${rule(r)}"
            if (r < rows) lines += deep + "  " + cells[r].joinToString(" & ") { it.trim().escape() } + " \\\\"
        }
        lines += deep + "\\end{tabular}"
        if (float) lines += "\\end{table}"
        // The first line is left unindented so the result can replace text that starts partway
        // along a line.
        return lines.mapIndexed { i, l -> if (i == 0) l else indent + l }.joinToString("\n")
    }

    /** Escapes each `&` that isn't already preceded by a backslash. */
    private fun String.escape(): String = buildString {
        // "a & b" becomes "a \& b", while an already escaped "\&" is copied as it is.
        this@escape.forEachIndexed { i, c ->
            when (c) {
                '&' -> if (i > 0 && this@escape[i - 1] == '\\') append('&') else append("\\&")
                else -> append(c)
            }
        }
    }

    /**
     * start and end are offsets into the searched text, with end exclusive as substring uses it;
     * inOtherFloat is true when an enclosing float exists but was not taken whole.
     */
    data class Found(val start: Int, val end: Int, val table: Tabular, val inOtherFloat: Boolean)

    companion object {
        /**
         * parseFloat refuses table*, so a starred float always falls back to the bare tabular with
         * inOtherFloat true.
         */
        private val floats = setOf("table", "table*")

        /**
         * The innermost tabular around [cursor], or the table float around it when that float
         * parses as a whole.
         */
        fun at(text: String, cursor: Int): Found? {
            val masked = TeXSource.masked(text)
            val marks = TeXSource.environmentMarks(masked)
            // The cursor counts as inside at either end; among tabulars holding it, the one that
            // starts last is the innermost.
            val tabular = pairs(marks, setOf("tabular")).filter { (b, e) -> cursor in b.start..e.end }
                .maxByOrNull { it.first.start } ?: return null
            // The nearest float of any kind that strictly encloses the chosen tabular.
            val float = pairs(marks, FileFacts.FLOATS.keys).filter { (b, e) -> b.start < tabular.first.start && e.end > tabular.second.end }
                .maxByOrNull { it.first.start }
            // The float is returned only when it parses as a whole; otherwise control falls
            // through to the tabular alone.
            if (float != null && float.first.name in floats) {
                parse(text.substring(float.first.start, float.second.end))?.let {
                    return Found(float.first.start, float.second.end, it, false)
                }
            }
            val whole = text.substring(tabular.first.start, tabular.second.end)
            return Found(tabular.first.start, tabular.second.end, parse(whole) ?: return null, float != null)
        }

        private fun pairs(
            marks: List<TeXSource.EnvironmentMark>,
            names: Set<String>,
        ): List<Pair<TeXSource.EnvironmentMark, TeXSource.EnvironmentMark>> {
            val out = mutableListOf<Pair<TeXSource.EnvironmentMark, TeXSource.EnvironmentMark>>()
            val open = mutableListOf<TeXSource.EnvironmentMark>()
            // Each end is matched with the most recent open begin of the same name; unmatched ends
            // are dropped and unclosed begins are never returned.
            for (mark in marks) {
                if (mark.name !in names) continue
                if (mark.begin) open += mark
                else open.lastOrNull { it.name == mark.name }?.let {
                    open.remove(it)
                    out += it to mark
                }
            }
            return out
        }

        /** A blank grid, for a tabular that does not exist yet. */
        fun empty(rows: Int = 3, columns: Int = 3) =
            Tabular(List(rows) { MutableList(columns) { "" } }, List(columns) { Align.LEFT })

        /**
         * Spanning cells, partial rules, extra spacing, a nested tabular, or a row end followed by
         * an optional spacing argument.
         */
        private val notSimple = Regex("""\\(?:multicolumn|multirow|cline|cmidrule|addlinespace|begin\s*\{tabular)|\\\\\s*\[""")
        private val booktabsRules = setOf("toprule", "midrule", "bottomrule")

        /** Split on [separator] outside braces, skipping the character after a backslash. */
        private fun split(s: String, separator: String): List<String> {
            val out = mutableListOf<String>()
            var depth = 0
            var start = 0
            var i = 0
            while (i < s.length) {
                // The separator is tested before the backslash skip, so a "\\" separator is still
                // found at depth 0.
                if (depth == 0 && s.startsWith(separator, i)) {
                    out += s.substring(start, i)
                    i += separator.length
                    start = i
                    continue
                }
                // Skipping after a backslash keeps "\&" and "\{" from splitting or changing depth;
                // split("a & {b & c} & d", "&") gives "a ", " {b & c} " and " d".
                when (s[i]) {
                    '\\' -> i++
                    '{' -> depth++
                    '}' -> depth--
                }
                i++
            }
            out += s.substring(start)
            return out
        }

        /**
         * The tabular in [source], or a table float around one holding nothing else but
         * `\centering`, a caption and a label.
         */
        fun parse(source: String): Tabular? {
            // Source that masking would alter is refused.
            if (TeXSource.masked(source) != source) return null
            val s = source.trim()
            return if (s.startsWith("\\begin{table")) parseFloat(s) else parseTabular(s)
        }

        private fun parseFloat(s: String): Tabular? {
            val head = Regex("""^\\begin\{(table\*?)}\s*(\[[^\]]*])?""").find(s) ?: return null
            // Only an unstarred float with the placement that latex() writes can be kept whole.
            if (head.groupValues[1] != "table" || head.groupValues[2].let { it.isNotEmpty() && it != "[htbp]" }) return null
            val end = "\\end{${head.groupValues[1]}}"
            if (!s.endsWith(end)) return null
            val body = s.substring(head.range.last + 1, s.length - end.length)
            val open = body.indexOf("\\begin{tabular}")
            val close = body.lastIndexOf("\\end{tabular}")
            if (open < 0 || close < open) return null
            val tabular = parseTabular(body.substring(open, close + "\\end{tabular}".length)) ?: return null

            var rest = body.substring(0, open) + body.substring(close + "\\end{tabular}".length)
            val fields = mutableMapOf<String, String>()
            for (name in listOf("caption", "label")) {
                // Only the first occurrence of each is taken; a second \caption stays in rest and
                // fails the blank check below.
                val at = rest.indexOf("\\$name")
                if (at < 0) continue
                // An optional argument, such as a short caption, is refused.
                val args = TeXSource.arguments(rest, at + name.length + 1, mandatory = 1, star = false)
                if (args.optional.isNotEmpty()) return null
                // A missing mandatory argument refuses the whole float.
                fields[name] = args.mandatory.firstOrNull()?.of(rest)?.trim() ?: return null
                rest = rest.substring(0, at) + rest.substring(args.end)
            }
            // Only \centering and whitespace may remain outside the tabular, caption and label.
            if (rest.replace("\\centering", "").isNotBlank()) return null
            return tabular.copy(float = true, caption = fields["caption"].orEmpty(), label = fields["label"].orEmpty())
        }

        private fun parseTabular(s: String): Tabular? {
            if (!s.startsWith("\\begin{tabular}") || !s.endsWith("\\end{tabular}")) return null
            val braced = TeXSource.braced(s, "\\begin{tabular}".length) ?: return null
            val spec = braced.second.filter { !it.isWhitespace() }
            val columns = spec.filter { it != '|' }
            if (columns.isEmpty() || columns.any { it !in "lcr" }) return null
            val verticalLines = '|' in spec
            // Bars must surround and separate every column: "|l|c|" passes, "l|c" is refused.
            if (verticalLines && spec != columns.toList().joinToString("|", "|", "|")) return null
            val alignments = columns.map { c -> Align.entries.first { it.letter == c } }
            val body = s.substring(braced.first, s.length - "\\end{tabular}".length)
            if (notSimple.containsMatchIn(body)) return null

            val rows = mutableListOf<List<String>>()
            val ruleSets = mutableListOf<String?>()
            // Each piece is one gap's optional rule followed by the cells of the row below it, so
            // piece k holds the rule at place k.
            val pieces = split(body, "\\\\")
            for ((k, piece) in pieces.withIndex()) {
                var head = piece.trim()
                // At most one rule per gap.
                var found: String? = null
                while (true) {
                    if (!head.startsWith("\\")) break
                    val next = TeXSource.commandEnd(head, 0)
                    val command = head.substring(1, next)
                    // Any other command ends the scan and stays at the front of the first cell.
                    if (command != "hline" && command !in booktabsRules) break
                    if (found != null) return null
                    found = command
                    head = head.substring(next).trim()
                }
                // A trailing piece holding only a rule is the gap below the last row, not a row:
                // "\hline a & b \\ \hline" gives one row and rules [hline, hline].
                val final = k == pieces.lastIndex && head.isEmpty()
                if (!final) {
                    val cells = split(head, "&").map { it.trim() }
                    // Short rows are padded with blank cells; rows with too many cells are
                    // refused.
                    if (cells.size > alignments.size) return null
                    rows += cells + List(alignments.size - cells.size) { "" }
                }
                ruleSets += found
            }
            if (rows.isEmpty()) return null
            // Without a trailing \\ the last piece is a row, so the place below it is added as no
            // rule; "a & b" gives rules [null, null].
            while (ruleSets.size <= rows.size) ruleSets += null

            val used = ruleSets.filterNotNull().toSet()
            // A mix of hline and booktabs rules is refused.
            if ("hline" in used && used.any { it in booktabsRules }) return null
            // booktabs is set only when booktabs rules appear, so a table with no rules parses as
            // plain.
            return Tabular(rows, alignments, ruleSets.map { it != null }, "hline" !in used && used.any { it in booktabsRules }, verticalLines)
        }
    }
}
