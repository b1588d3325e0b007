/*
 * Finds and replaces text across project files using one regex built from Options. find returns
 * the non-empty hits in one text and asks LineIndex for each hit's line, which it uses to fill in
 * the line text and the in-line range. findAll runs find over each file in order and stops once
 * the total passes its cap. replaceOne re-matches at the stored offset before splicing, and
 * replaceAll rebuilds the text in one pass.
 */
package com.bradania.latex.core

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.math.min

/** Project-wide find & replace over the project's source files. Hit ranges are source
 *  offsets; `replaceOne` re-validates the hit before applying it. Pure. */
object ProjectSearch {

    data class Options(
        val query: String,
        val regex: Boolean = false,
        val caseSensitive: Boolean = false,
        val wholeWord: Boolean = false,
    )

    data class Match(
        val file: String,
        val start: Int,
        val end: Int,
        val line: Int,
        val lineText: String,
        val inLine: IntRange,
    )

    data class Results(val matches: List<Match>, val truncated: Boolean) {
        val files: Int get() = matches.map { it.file }.distinct().size
    }

    class InvalidPattern(message: String) : Exception(message)

    fun pattern(options: Options): Regex {
        var source = if (options.regex) options.query else Pattern.quote(options.query)
        if (options.wholeWord) {
            val word = "[\\p{L}\\p{N}_]"
            // The lookarounds forbid a letter, digit or underscore on either side of the hit, and
            // the non-capturing group keeps an alternation like a|b inside both bounds.
            source = "(?<!$word)(?:$source)(?!$word)"
        }
        var flags = Pattern.MULTILINE
        /**
         * UNICODE_CASE extends case-insensitive matching past ASCII letters.
         */
        if (!options.caseSensitive) flags = flags or Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        return try {
            Pattern.compile(source, flags).toRegex()
        } catch (e: PatternSyntaxException) {
            throw InvalidPattern(e.description ?: e.message.orEmpty())
        }
    }

    fun find(file: String, text: String, options: Options, limit: Int = Int.MAX_VALUE): List<Match> {
        if (options.query.isEmpty()) return emptyList()
        val regex = pattern(options)
        val lines = LineIndex(text)
        // Empty matches, such as those of the regex x*, have last < first and are dropped before
        // take, so limit counts only real hits.
        return regex.findAll(text).filter { it.range.last >= it.range.first }.take(limit).map { m ->
            val line = lines.line(m.range.first)
            val lineStart = lines.start(line)
            val lineEnd = TeXSource.lineEnd(text, lineStart)
            // inLine is clipped to the line's end. For example, a hit at 10..25 on a line spanning
            // 8..20 gives 2 until 12.
            Match(file, m.range.first, m.range.last + 1, line, text.substring(lineStart, lineEnd),
                (m.range.first - lineStart) until (min(m.range.last + 1, lineEnd) - lineStart))
        }.toList()
    }

    fun findAll(files: List<Pair<String, String>>, options: Options, limit: Int = 2000): Results {
        val out = ArrayList<Match>()
        for ((file, text) in files) {
            // Requesting one more than the remaining room reveals overflow. With limit 2000 and
            // 1990 hits already collected, up to 11 more are taken, and 2001 triggers truncation.
            out += find(file, text, options, limit + 1 - out.size)
            if (out.size > limit) return Results(out.take(limit), truncated = true)
        }
        return Results(out, truncated = false)
    }

    /** Replaces one hit; null when the (re-matched) text no longer lines up with the hit. */
    fun replaceOne(text: String, match: Match, options: Options, with: String): String? {
        val m = pattern(options).find(text, match.start)
        // find may return a later hit or one with different bounds after edits, and either
        // mismatch yields null.
        if (m == null || m.range.first != match.start || m.range.last + 1 != match.end) return null
        return text.substring(0, match.start) + expand(m, options, with) + text.substring(match.end)
    }

    fun replaceAll(text: String, options: Options, with: String): Pair<String, Int> {
        if (options.query.isEmpty()) return text to 0
        val out = StringBuilder()
        var last = 0
        var n = 0
        for (m in pattern(options).findAll(text)) {
            // Skipping empty matches keeps the count in step with find.
            if (m.range.last < m.range.first) continue
            out.append(text, last, m.range.first).append(expand(m, options, with))
            last = m.range.last + 1
            n++
        }
        return out.append(text, last, text.length).toString() to n
    }

    private fun expand(m: MatchResult, options: Options, with: String): String =
        if (options.regex) expandGroups(m, with) else with

    /** $N group references (0 = whole match) in the replacement template. */
    private fun expandGroups(m: MatchResult, with: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < with.length) {
            val c = with[i]
            if (c == '$' && i + 1 < with.length && with[i + 1] in '0'..'9') {
                var group = with[i + 1] - '0'
                var j = i + 2
                // Digits are consumed only while the group exists. With groups.size 3, "$12"
                // expands group 1 followed by a literal "2".
                while (j < with.length && with[j] in '0'..'9' &&
                    group * 10 + (with[j] - '0') < m.groups.size) {
                    group = group * 10 + (with[j] - '0')
                    j++
                }
                // An out-of-range single digit and an unmatched optional group both insert
                // nothing.
                if (group < m.groups.size) out.append(m.groups[group]?.value ?: "")
                i = j
            } else {
                out.append(c)
                i++
            }
        }
        return out.toString()
    }
}
