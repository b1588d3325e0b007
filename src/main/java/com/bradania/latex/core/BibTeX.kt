/*
 * Turns BibTeX source into BibEntry records and builds short author labels from author fields.
 * spans walks the text from one '@' to the next and reads each entry's type and opening bracket.
 * It then hands the body to a Reader, which moves a single position through the key, the fields
 * and the values. @string definitions go into one macro map that the same scan consults later, so
 * a macro expands only in entries that come after its definition. shortAuthors splits an author
 * field on top-level 'and', reduces each name to its family part and formats the result.
 */
package com.bradania.latex.core

/**
 * Compact BibTeX reader: entries, `@string` macros and `#` concatenation.
 * Full fidelity (crossref, name particles beyond the basics) is not the goal.
 */
object BibTeX {

    fun parse(text: String, file: String? = null): List<BibEntry> = spans(text, file).map { it.first }

    /** Entries with the char span of their `@type{...}` block. */
    fun spans(text: String, file: String? = null): List<Pair<BibEntry, IntRange>> {
        val out = mutableListOf<Pair<BibEntry, IntRange>>()
        val strings = HashMap<String, String>()      // @string macros
        val lines = LineIndex(text)
        var i = 0
        while (true) {
            // i moves past this '@' before any check, so a stray '@' in ordinary text is skipped
            // by the continue below without looping forever.
            val at = text.indexOf('@', i)
            if (at < 0) break
            i = at + 1
            var j = at + 1
            while (j < text.length && (text[j].isLetterOrDigit() || text[j] == '_')) j++
            val type = text.substring(at + 1, j).lowercase()
            j = j.skipBlank(text)
            if (type.isEmpty() || j >= text.length || (text[j] != '{' && text[j] != '(')) continue
            // The closing character matches the opener, so @article(...) and @article{...} both
            // parse, and Reader treats this character as the end of the entry.
            val close = if (text[j] == '{') '}' else ')'
            val reader = Reader(text, j + 1, close, strings)
            when (type) {
                "preamble", "comment" -> reader.skipEntry()
                "string" -> for ((k, v) in reader.fields()) strings[k] = v
                else -> {
                    val key = reader.key()
                    val fields = reader.fields()
                    // Entries without a key are dropped. The span runs from '@' to the reader
                    // position and is clamped because fields() can leave pos one past the end of
                    // the text.
                    if (key.isNotEmpty()) out += BibEntry(key, type, fields, file, lines.line(at)) to (at until reader.pos.coerceAtMost(text.length))
                }
            }
            // Resuming at the reader position skips any '@' inside values already parsed, and
            // maxOf guarantees progress.
            i = maxOf(reader.pos, at + 1)
        }
        return out
    }

    private fun Int.skipBlank(t: String): Int {
        var p = this
        while (p < t.length && t[p].isWhitespace()) p++
        return p
    }

    private class Reader(val t: String, var pos: Int, val close: Char, val strings: Map<String, String>) {
        fun key(): String {
            val start = pos
            // The key also stops at a newline, so an entry with no comma after its key still gets
            // a key taken from its first line.
            while (pos < t.length && t[pos] != ',' && t[pos] != close && t[pos] != '\n') pos++
            val k = t.substring(start, pos).trim()
            if (pos < t.length && t[pos] == ',') pos++
            return k
        }

        fun fields(): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            while (true) {
                pos = pos.skipBlank(t)
                // This consumes the close character, and at end of text it moves pos one past the
                // length.
                if (pos >= t.length || t[pos] == close) { pos++; break }
                if (t[pos] == ',') { pos++; continue }
                if (t[pos] == '@') break                       // missing close: next entry started
                val start = pos
                while (pos < t.length && (t[pos].isLetterOrDigit() || t[pos] in "_-:.+")) pos++
                val name = t.substring(start, pos).lowercase()
                pos = pos.skipBlank(t)
                // A malformed name or a missing '=' skips ahead to the next comma or close instead
                // of abandoning the entry. A repeated field name overwrites the earlier value.
                if (name.isEmpty() || pos >= t.length || t[pos] != '=') { skipToNextField(); continue }
                pos++
                out[name] = value()
            }
            return out
        }

        private fun value(): String {
            val sb = StringBuilder()
            while (true) {
                pos = pos.skipBlank(t)
                if (pos >= t.length) break
                when (t[pos]) {
                    '{' -> {
                        var end = TeXSource.groupEnd(t, pos)        // balanced {...}
                        if (end < 0) end = t.length
                        // The code uses groupEnd's result as the index just past the closing
                        // brace, so pos+1 until end-1 is the inner text. For {ab} starting at 10,
                        // end is 14 and characters 11 and 12 are kept.
                        sb.append(t, pos + 1, maxOf(pos + 1, end - 1))
                        pos = end
                    }
                    '"' -> {
                        var end = pos + 1
                        var depth = 0                                // quotes inside braces don't terminate
                        while (end < t.length && (t[end] != '"' || depth != 0)) {
                            // A backslash skips the next character, so an escaped quote does not
                            // end the value.
                            when (t[end]) { '\\' -> end++; '{' -> depth++; '}' -> depth-- }
                            end++
                        }
                        sb.append(t, pos + 1, end.coerceAtMost(t.length))
                        // end + 1 steps over the closing quote.
                        pos = end + 1
                    }
                    else -> {
                        val start = pos
                        while (pos < t.length && t[pos] != ',' && t[pos] != '#' && t[pos] != close && !t[pos].isWhitespace()) pos++
                        val word = t.substring(start, pos).lowercase()
                        // Bare words are looked up case-insensitively among earlier @string
                        // macros. Unknown words and numbers such as 2020 are kept as written.
                        sb.append(strings[word] ?: t.substring(start, pos))   // macro expansion
                    }
                }
                pos = pos.skipBlank(t)
                // '#' appends the next part with nothing between them, so jan # " 5" with jan
                // defined yields the macro text followed by " 5".
                if (pos < t.length && t[pos] == '#') { pos++; continue }
                break
            }
            // Runs of whitespace, including newlines inside braces, collapse to one space.
            return sb.toString().replace(Regex("\\s+"), " ").trim()
        }

        private fun skipToNextField() {
            while (pos < t.length && t[pos] != ',' && t[pos] != close) pos++
        }

        fun skipEntry() {
            // depth starts at 1 for the opener already consumed. Both bracket kinds count toward
            // it.
            var depth = 1
            while (pos < t.length && depth > 0) {
                when (t[pos]) { '{', '(' -> depth++; '}', ')' -> depth-- }
                pos++
            }
        }
    }

    // --- formatting helpers ------------------------------------------------

    /**
     * "Smith & Jones", "Smith et al." from an author field.
     */
    fun shortAuthors(field: String): String? {
        val names = splitNames(field).map { familyName(it) }.filter { it.isNotEmpty() }
        return when {
            names.isEmpty() -> null
            // A trailing "others" marks a truncated list, so "Smith and others" gives "Smith et
            // al." even though only two names are present.
            names.last() == "others" && names.size > 1 -> names.first() + " et al."
            names.size == 1 -> names[0]
            names.size == 2 -> "${names[0]} & ${names[1]}"
            else -> names.first() + " et al."
        }
    }

    private fun splitNames(field: String): List<String> {
        val out = mutableListOf<String>()
        // Braces hide " and " from splitting, so {Barnes and Noble} stays one name. The match
        // ignores case and needs a space on each side.
        var depth = 0
        var start = 0
        var i = 0
        while (i < field.length) {
            when (field[i]) {
                '{' -> depth++
                '}' -> depth--
                else -> if (depth == 0 && field.regionMatches(i, " and ", 0, 5, ignoreCase = true)) {
                    out += field.substring(start, i); i += 5; start = i; continue
                }
            }
            i++
        }
        out += field.substring(start)
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun familyName(name: String): String {
        if ("," in name) return TeXSource.plain(name.substringBefore(','))      // "Smith, John"
        // A braced group without nested braces counts as one word, so {de la Cruz} stays together.
        val words = Regex("\\{[^{}]*}|\\S+").findAll(name).map { it.value }.toList()
        if (words.size <= 1) return TeXSource.plain(name)
        // "John von Neumann" → von Neumann; lowercase particles sit before the
        // family name, which otherwise is the last word ("Leslie Lamport").
        val von = (1 until words.size - 1).firstOrNull { words[it].first().isLowerCase() }
        return TeXSource.plain(words.subList(von ?: words.size - 1, words.size).joinToString(" "))
    }
}
