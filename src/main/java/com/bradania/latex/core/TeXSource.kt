/*
 * Converts LaTeX source into a masked copy that keeps every offset, into command and environment
 * positions, and into plain text. masked() blanks the COMMENT and VERBATIM tokens from TeXTokens,
 * so commands(), environmentMarks() and arguments() can scan the masked copy and use the offsets
 * they find on the original text. groupEnd, braced and skipSpaces handle brace matching and
 * whitespace, and both arguments() and accented() build on them. plain() walks the masked text and
 * sends each backslash to plainCommand, which decodes accents, escaped symbols and typography
 * names and skips the argument groups of other commands.
 */
package com.bradania.latex.core

import java.text.Normalizer

/**
 * Разбор исходного текста LaTeX: маска комментариев, команды, аргументы, окружения и извлечение простого текста.
 */
object TeXSource {
    /**
     * Command names that plainCommand replaces with literal text. Spaces after these names are
     * skipped, up to one newline.
     */
    private val typography = mapOf(
        "LaTeX" to "LaTeX", "LaTeXe" to "LaTeX2ε", "TeX" to "TeX", "BibTeX" to "BibTeX",
        "textbackslash" to "\\", "textendash" to "–", "textemdash" to "—",
        "dots" to "…", "ldots" to "…", "textellipsis" to "…", "S" to "§",
        "copyright" to "©", "textregistered" to "®", "texttrademark" to "™",
        "euro" to "€", "pounds" to "£"
    )

    /**
     * For single-character control symbols such as \% or \_, plain output gets the character
     * itself.
     */
    private val escapedSymbols = setOf('&', '%', '$', '#', '_', '{', '}')
    /**
     * For these commands, plainCommand consumes any leading [..] groups and one {..} group, so
     * their argument produces no output.
     */
    private val plainDropped = setOf(
        "label", "index", "footnote", "footnotemark", "footnotetext", "cite", "citep", "citet",
        "ref", "eqref", "cref", "Cref", "autoref", "nameref", "pageref",
        "thanks", "vspace", "hspace", "includegraphics", "glossary"
    )
    private val whiteSpace = Regex("\\s+")

    /**
     * Маска без сдвига позиций: комментарии и verbatim заменяются пробелами, переводы строк сохраняются.
     */
    fun masked(text: String): String {
        // The array has the same length as the input, so each position in the mask matches the
        // same position in the source.
        val chars = text.toCharArray()
        for (token in TeXTokens(text).tokens) {
            if (token.kind != TeXTokens.Kind.COMMENT && token.kind != TeXTokens.Kind.VERBATIM) continue
            // Newlines are kept so that lineStart, lineEnd and the one-newline rule in skipSpaces
            // still see the real line layout.
            for (k in token.start until token.end) if (chars[k] != '\n') chars[k] = ' '
        }
        return String(chars)
    }

    // ── Геометрия строк и групп ─────────────────────────────────────────────────────────────────

    fun lineStart(text: String, i: Int): Int = text.lastIndexOf('\n', i - 1) + 1
    /**
     * Returns the index of the first newline at or after i. If no newline follows, it returns
     * text.length, so the end is exclusive on the last line too.
     */
    fun lineEnd(text: String, i: Int): Int = text.indexOf('\n', i).let { if (it < 0) text.length else it }

    /** Конец команды, начинающейся в [i] (`\` + буквы либо один небуквенный символ). */
    fun commandEnd(text: String, i: Int): Int {
        var j = i + 1
        // A lone trailing backslash gives an empty name, because the end is i + 1.
        if (j >= text.length) return j
        // A non-letter forms a one-character control symbol. For example, "\%" gives end 2, while
        // "\foo1" gives end 4.
        if (!TeXTokens.isLetter(text[j])) return j + 1
        while (j < text.length && TeXTokens.isLetter(text[j])) j++
        return j
    }

    /** Конец аргумента-группы: `{…}` или `[…]` со сбалансированной вложенностью; `\x` пропускает два символа. */
    fun groupEnd(text: String, open: Int): Int {
        // A negative result means there is no balanced group. Every caller checks for this.
        if (open >= text.length) return -1
        // Only braces change the depth. In "[a{]}]" the inner ']' sits at depth 1 and is ignored,
        // so the group ends after the last ']'. A stray '}' that makes the depth negative gives
        // -1.
        val square = text[open] == '['
        var depth = 0
        var i = open
        while (i < text.length) {
            // A backslash skips the character after it, so \{, \} and \] never count. A backslash
            // at the very end can jump past the text, and then the result is -1.
            when (text[i]) {
                '\\' -> { i += 2; continue }
                '{' -> depth++
                '}' -> { depth--; if (!square && depth == 0) return i + 1; if (depth < 0) return -1 }
                ']' -> if (square && depth == 0) return i + 1
            }
            i++
        }
        return -1
    }

    /** `{…}` после пробелов; возвращает (конец группы, содержимое).
     *  Трим — единая канонизация всех имён команд/окружений: `\begin{ item }` и `\begin{item}` — одна команда. */
    fun braced(text: String, from: Int): Pair<Int, String>? {
        val open = skipSpaces(text, from)
        // Because skipSpaces stops at the second newline, a blank line between the name and '{'
        // means there is no group.
        if (open >= text.length || text[open] != '{') return null
        val end = groupEnd(text, open)
        if (end < 0) return null
        return end to text.substring(open + 1, end - 1).trim()
    }

    /** Пропускает пробелы, табуляции и `\r`, но не больше одного перевода строки. */
    fun skipSpaces(text: String, from: Int): Int {
        var i = from
        var newline = false
        while (i < text.length) {
            when (text[i]) {
                ' ', '\t', '\r' -> i++
                '\n' -> { if (newline) return i; newline = true; i++ }
                else -> return i
            }
        }
        return i
    }

    // ── Аргументы команды: `*` и опциональные `[…]` ─────────────────────────────────────────────

    /** Аргумент команды: содержимое [start, end) — внутри скобок; [optional] — `[…]` vs `{…}`. */
    data class Argument(val optional: Boolean, val start: Int, val end: Int) {
        fun of(text: String) = text.substring(start, end)
    }

    /**
     * end is the position after the last accepted group. If nothing was accepted, it is after the
     * star, or it is from.
     */
    class Arguments(val star: Boolean, val list: List<Argument>, val end: Int) {
        val mandatory get() = list.filter { !it.optional }
        val optional get() = list.filter { it.optional }
    }

    /**
     * `*` и аргументы подряд. Опциональные `[…]` принимаются, пока не набраны [mandatory] обязательных
     * (или при [mandatory] = 0); обязательные — не больше [mandatory] штук. Конец — позиция сразу после
     * последней принятой группы.
     */
    fun arguments(text: String, from: Int, mandatory: Int, star: Boolean = true): Arguments {
        var i = from
        // The star must come directly at from, with no whitespace before it.
        val hasStar = star && i < text.length && text[i] == '*'
        if (hasStar) i++
        val list = ArrayList<Argument>()
        var mandatoryTaken = 0
        while (true) {
            val at = skipSpaces(text, i)
            if (at >= text.length) break
            val opens = when {
                // With mandatory 1, "[a]{b}[c]" accepts [a] and {b}, then stops at [c]. With
                // mandatory 0, any number of [..] groups are accepted, but no {..} group.
                text[at] == '[' && (mandatoryTaken < mandatory || mandatory == 0) -> ']'
                text[at] == '{' && mandatoryTaken < mandatory -> '}'
                else -> break
            }
            val end = groupEnd(text, at)
            // An unbalanced group stops the scan and is not consumed.
            if (end < 0) break
            list += Argument(opens == ']', at + 1, end - 1)
            if (opens == '}') mandatoryTaken++
            i = end
        }
        return Arguments(hasStar, list, i)
    }

    // ── Команды и окружения по маске ────────────────────────────────────────────────────────────

    /** Команды по маске. [names] = null — все; иначе только с этими именами. Итерация ленивая. */
    fun commands(masked: String, names: Set<String>? = null): Sequence<Pair<Int, Int>> = sequence {
        // The next search starts at e. So in "\\foo" the second backslash is read as the name of a
        // control symbol, and \foo is not reported.
        var i = masked.indexOf('\\')
        while (i >= 0) {
            val e = commandEnd(masked, i)
            // The check e > i + 1 leaves out a trailing lone backslash.
            if (e > i + 1 && (names == null || names.contains(masked.substring(i + 1, e)))) yield(i to e)
            i = masked.indexOf('\\', e)
        }
    }

    /**
     * start is the backslash, and end is the position after the closing brace of the name group.
     */
    data class EnvironmentMark(val begin: Boolean, val name: String, val start: Int, val end: Int)

    /** Метки begin/end всех окружений по порядку; `\begin {x}` с пробелом перед группой тоже распознаётся. */
    fun environmentMarks(masked: String): List<EnvironmentMark> = commands(masked, setOf("begin", "end")).mapNotNull { (s, e) ->
        val group = braced(masked, e) ?: return@mapNotNull null
        /**
         * Only "begin" and "end" get past the filter, so the letter after the backslash tells them
         * apart. A mark with no brace group is dropped.
         */
        EnvironmentMark(masked[s + 1] == 'b', group.second, s, group.first)
    }.toList()

    // ── Акценты ─────────────────────────────────────────────────────────────────────────────────

    private val accents = mapOf(
        "'" to '\u0301', "`" to '\u0300', "^" to '\u0302', "\"" to '\u0308',
        "~" to '\u0303', "=" to '\u0304', "." to '\u0307', "u" to '\u0306',
        "v" to '\u030C', "H" to '\u030B', "c" to '\u0327', "k" to '\u0328',
        "r" to '\u030A', "d" to '\u0323', "b" to '\u0331'
    )

    /**
     * Control words for special letters. When \i or \j is the base of an accent, it becomes a
     * plain i or j, so \'{\i} gives "í".
     */
    private val letters = mapOf(
        "ss" to "ß", "ae" to "æ", "AE" to "Æ", "oe" to "œ", "OE" to "Œ",
        "o" to "ø", "O" to "Ø", "aa" to "å", "AA" to "Å", "l" to "ł", "L" to "Ł",
        "i" to "ı", "j" to "ȷ"
    )

    private fun accented(text: String, i: Int): Pair<String, Int>? {
        if (i >= text.length || text[i] != '\\') return null
        val e = commandEnd(text, i)
        val accent = accents[text.substring(i + 1, e)] ?: return null
        // After a letter-named accent such as \c or \v, spaces may come before the base, as in "\c
        // c". A symbol accent such as \' takes the next character directly.
        var j = if (i + 1 in text.indices && TeXTokens.isLetter(text[i + 1])) skipSpaces(text, e) else e
        val braced = j < text.length && text[j] == '{'
        if (braced) j++
        if (j >= text.length) return null
        val base = when {
            text[j] == '\\' -> {
                val le = commandEnd(text, j)
                val name = text.substring(j + 1, le)
                val b = when (name) {
                    "i" -> "i"
                    "j" -> "j"
                    else -> letters[name] ?: return null
                }
                j = le
                b
            }
            // A base that is not a letter gives null, so the caller treats the command as an
            // ordinary one.
            text[j].isLetter() -> { j++; text[j - 1].toString() }
            else -> return null
        }
        if (braced) {
            // In the braced form, the closing brace must follow the base at once. For example,
            // \'{ab} gives null.
            if (j >= text.length || text[j] != '}') return null
            j++
        }
        // For \"{o}, the base "o" plus U+0308 composes to "ö" under NFC, and the position after
        // '}' is returned.
        return Normalizer.normalize(base + accent, Normalizer.Form.NFC) to j
    }

    // ── Plain text: извлечение без парсера ──────────────────────────────────────────────────────

    fun plain(latex: String): String {
        // The input is masked first, so comments and verbatim text become spaces and never reach
        // the output.
        val s = masked(latex)
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            // Braces, math shifts, '&' and '#' are dropped, but the characters between them are
            // kept.
            when (s[i]) {
                '\\' -> i = plainCommand(s, i, out)
                '{', '}', '$', '&', '#' -> i++
                '~' -> { out.append(' '); i++ }
                else -> when {
                    // "---" is checked before "--" so that an em dash is not read as an en dash
                    // plus a hyphen.
                    s.startsWith("---", i) -> { out.append('—'); i += 3 }
                    s.startsWith("--", i) -> { out.append('–'); i += 2 }
                    s.startsWith("``", i) -> { out.append('“'); i += 2 }
                    s.startsWith("''", i) -> { out.append('”'); i += 2 }
                    else -> { out.append(s[i]); i++ }
                }
            }
        }
        // This collapses the spaces and newlines left by masking and by dropped commands.
        return out.toString().replace(whiteSpace, " ").trim()
    }

    private fun plainCommand(s: String, i: Int, out: StringBuilder): Int {
        // Accents are tried first. Names such as \c or \v would otherwise fall to the generic
        // branch, and their base letter would be lost.
        accented(s, i)?.let { out.append(it.first); return it.second }
        val e = commandEnd(s, i)
        val name = s.substring(i + 1, e)
        return when {
            name.length == 1 && name[0] in escapedSymbols -> { out.append(name); e }
            // A line break becomes a space, and its star or optional [..] group is consumed.
            name == "\\" -> { out.append(' '); arguments(s, e, 0).end }
            name == " " || name == "quad" || name == "qquad" -> { out.append(' '); e }
            letters.containsKey(name) -> { out.append(letters.getValue(name)); skipSpaces(s, e) }
            typography.containsKey(name) -> {
                out.append(typography.getValue(name))
                if (name[0].isLetter()) skipSpaces(s, e) else e
            }
            // Any other command is removed along with its star and optional groups, but its braced
            // arguments stay in the text. For example, \textbf{bold} gives "bold".
            name in plainDropped -> arguments(s, e, 1).end
            else -> arguments(s, e, 0).end
        }
    }

}
