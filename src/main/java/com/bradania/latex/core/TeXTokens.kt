package com.bradania.latex.core

/**
 * Splits LaTeX source into tokens that together cover the whole text, so that every
 * token maps back onto a span of the string given. Inline verbatim and the bodies of
 * verbatim environments are kept as single tokens.
 */
class TeXTokens(val text: String) {

    data class Token(val kind: Kind, val start: Int, val end: Int)

    enum class Kind {
        COMMAND,
        BEGIN_GROUP,
        END_GROUP,
        BEGIN_OPTIONAL,
        END_OPTIONAL,
        MATH_SHIFT,
        COMMENT,
        SPACE,
        NEWLINE,
        SPECIAL,
        TEXT,
        VERBATIM  // inline verbatim or the body of a verbatim environment
    }

    val tokens = lex(text)

    /** Source text of a token. */
    fun string(t: Token): String = text.substring(t.start, t.end)

    /** Command name of token i without a backslash, or null if this is not a command. */
    fun commandName(i: Int): String? = tokens.getOrNull(i)?.takeIf { it.kind == Kind.COMMAND } ?.let { text.substring(it.start + 1, it.end) }

    /** Skips spaces and comments always, line breaks only up to a blank line. */
    fun skipSpace(i: Int): Int {
        var j = i
        var breaks = 0
        while (j < tokens.size) {
            when (tokens[j].kind) {
                Kind.SPACE -> j++
                Kind.COMMENT -> j++
                Kind.NEWLINE -> if (++breaks > 1) return j else j++
                else -> return j
            }
        }
        return j
    }

    /** A braced argument starting at the given index, or null. */
    fun group(i: Int): Argument? {
        val j = skipSpace(i)
        if (j >= tokens.size || tokens[j].kind != Kind.BEGIN_GROUP) return null
        // The token at j raises depth to 1; braces inside verbatim tokens are not counted, and
        // unbalanced input gives null.
        var depth = 0
        for (k in j until tokens.size) {
            when (tokens[k].kind) {
                Kind.BEGIN_GROUP -> depth++
                Kind.END_GROUP -> if (--depth == 0) return argument(j, k)
                else -> Unit
            }
        }
        return null
    }

    /** A bracketed argument starting at the given index, or null; a blank line or an unbalanced
     *  closing brace inside it ends the search. */
    fun optional(i: Int): Argument? {
        val j = skipSpace(i)
        if (j >= tokens.size || tokens[j].kind != Kind.BEGIN_OPTIONAL) return null
        var braces = 0
        for (k in j + 1 until tokens.size) {
            when (tokens[k].kind) {
                Kind.BEGIN_GROUP -> braces++
                Kind.END_GROUP -> braces--
                Kind.END_OPTIONAL -> if (braces <= 0) return argument(j, k)
                // Only two NEWLINE tokens in a row end the search; a line holding spaces or a
                // carriage return between them does not.
                Kind.NEWLINE -> if (k + 1 < tokens.size && tokens[k + 1].kind == Kind.NEWLINE) return null
                else -> Unit
            }
            // A closing brace with no opener inside the brackets ends the search.
            if (braces < 0) return null
        }
        return null
    }

    private fun argument(open: Int, close: Int) : Argument {
        val a = tokens[open]
        val b = tokens[close]
        // For [ab] with brackets at offsets 5 and 8, the content span is 6..8 and the full span
        // 5..9, ends exclusive.
        return Argument(open, close, a.end, b.start, a.start, b.end)
    }

    /** An optional asterisk belonging to the command at index i (else the same index). */
    internal fun skipStar(i: Int): Int {
        val t = tokens.getOrNull(i) ?: return i
        // Only a TEXT token that is exactly one asterisk counts: "*x" lexes as one run and is not
        // a star.
        return if (t.kind == Kind.TEXT && text[t.start] == '*' && t.end - t.start == 1) i + 1 else i
    }

    /**
     * A command call at token i: an optional star, then up to [maxOptionals] bracketed and
     * [required] braced arguments in the order they appear. Stops at the first missing
     * required argument.
     */
    fun call(i: Int, maxOptionals: Int = 2, required: Int): Call {
        // The star must directly follow the command; no space is skipped before it.
        var j = skipStar(i + 1)
        val star = j != i + 1
        val opts = mutableListOf<Argument>()
        val req = mutableListOf<Argument>()
        // Optionals are tried only before each required argument, so none is read after the last
        // one, and with required 0 nothing is read.
        while (req.size < required) {
            if (opts.size < maxOptionals) {
                val o = optional(j)
                if (o != null) { opts.add(o); j = o.close + 1; continue }
            }
            val m = group(j) ?: break
            req.add(m)
            j = m.close + 1
        }
        return Call(star, opts, req, j)
    }

    /** The trimmed name of an environment opened with \begin{...} at token i, else null. */
    fun beginName(i: Int): String? = environmentName(i, "begin")

    /** The trimmed name of an environment closed with \end{...} at token i, else null. */
    fun endName(i: Int): String? = environmentName(i, "end")

    private fun environmentName(i: Int, command: String): String? {
        if (commandName(i) != command) return null
        val argument = group(i + 1) ?: return null
        return text.substring(argument.contentStart, argument.contentEnd).trim()
    }

    /** An argument: token indices of its opening and closing delimiter, the character span of
     *  its content, and the character span including the delimiters. */
    data class Argument(
        val open: Int,
        val close: Int,
        val contentStart: Int,
        val contentEnd: Int,
        val start: Int,
        val end: Int
    )

    /** Command call: the star, the arguments found, and the token index after them. */
    class Call(
        val star: Boolean,
        val optionals: List<Argument>,
        val required: List<Argument>,
        val end: Int
    )

    companion object {

        /** Characters that make up command names. */
        fun isLetter(c: Char): Boolean = c in 'A'..'Z' || c in 'a'..'z' || c == '@'

        private val verbatimEnvironments = setOf(
            "verbatim", "verbatim*", "Verbatim", "Verbatim*", "BVerbatim", "LVerbatim", "lstlisting",
            "minted", "comment", "filecontents", "filecontents*", "spverbatim"
        )

        /** Characters ending a text run. */
        private fun isDelimiter(c: Char): Boolean = when (c) {
            '\\', '{', '}', '[', ']', '$', '#', '&', '_', '^', '~', '%', ' ', '\t', '\n', '\r' -> true
            else -> false
        }

        private fun lex(s: String): List<Token> {
            val out = ArrayList<Token>(s.length / 3)
            val n = s.length
            var i = 0
            while (i < n) {
                when (s[i]) {
                    '\\' -> {
                        var j = i + 1
                        // A name is a run of letters or @, otherwise one character or a whole
                        // surrogate pair; a backslash at the end of text gives an empty name.
                        if (j < n && isLetter(s[j])) { while (j < n && isLetter(s[j])) j++ }
                        else if (j < n) j += if (Character.isHighSurrogate(s[j]) && j + 1 < n) 2 else 1
                        emit(out, Kind.COMMAND, i, j)
                        val name = s.substring(i + 1, j)
                        i = j
                        // inlineVerbatim returns the same index when no valid delimiter follows,
                        // and lexing then goes on as usual.
                        if (name == "verb" || name == "lstinline") i = inlineVerbatim(s, i, name == "lstinline", out)
                    }
                    '{' -> { emit(out, Kind.BEGIN_GROUP, i, i + 1); i++ }
                    '}' -> {
                        emit(out, Kind.END_GROUP, i, i + 1); i++
                        // after \begin{name} of a verbatim environment, its body up to \end{name} becomes one token
                        val name = verbatimBody(out, s)
                        if (name != null) i = verbatimEnvironment(s, i, name, out)
                    }
                    '[' -> { emit(out, Kind.BEGIN_OPTIONAL, i, i + 1); i++ }
                    ']' -> { emit(out, Kind.END_OPTIONAL, i, i + 1); i++ }
                    '$' -> {
                        // $$ forms one token, so $$$ lexes as $$ then $.
                        val w = if (i + 1 < n && s[i + 1] == '$') 2 else 1
                        emit(out, Kind.MATH_SHIFT, i, i + w); i += w
                    }
                    '%' -> {
                        // The newline is left for its own token, so line-break counting still sees
                        // it.
                        var j = i; while (j < n && s[j] != '\n') j++
                        emit(out, Kind.COMMENT, i, j); i = j
                    }
                    ' ', '\t', '\r' -> {
                        // A carriage return joins the spaces, so CRLF lexes as SPACE then NEWLINE.
                        var j = i; while (j < n && (s[j] == ' ' || s[j] == '\t' || s[j] == '\r')) j++
                        emit(out, Kind.SPACE, i, j); i = j
                    }
                    '\n' -> { emit(out, Kind.NEWLINE, i, i + 1); i++ }
                    '#', '&', '_', '^', '~' -> { emit(out, Kind.SPECIAL, i, i + 1); i++ }
                    else -> {
                        var j = i + 1
                        while (j < n && !isDelimiter(s[j])) j++
                        emit(out, Kind.TEXT, i, j); i = j
                    }
                }
            }
            return out
        }

        private fun inlineVerbatim(s: String, start: Int, braces: Boolean, out: MutableList<Token>): Int {
            var i = start
            if (i < s.length && s[i] == '*') i++
            if (braces && i < s.length && s[i] == '[') return start
            // A space, newline, letter or end of text where the delimiter would be means no
            // verbatim; for lstinline an option bracket does too.
            if (i >= s.length || s[i] == '\n' || s[i] == ' ' || isLetter(s[i])) return start
            // Only lstinline accepts braces, closed by the first } with no nesting.
            val delimiter = if (braces && s[i] == '{') '}' else s[i]
            var j = i + 1
            // The body cannot span a line; an unclosed one adds nothing and returns start.
            while (j < s.length && s[j] != delimiter && s[j] != '\n') j++
            if (j < s.length && s[j] == delimiter) {
                // The token includes any star and both delimiters: for \verb|a| it covers |a|.
                out.add(Token(Kind.VERBATIM, start, j + 1))
                return j + 1
            }
            return start
        }

        /** The name of the environment just opened with \begin{...} if it is verbatim, else null. */
        private fun verbatimBody(out: List<Token>, s: String): String? {
            val k = out.size
            // Four tokens are needed: \begin, {, the name, and the } just emitted at k-1.
            if (k < 4 || out[k - 2].kind != Kind.TEXT || out[k - 3].kind != Kind.BEGIN_GROUP || out[k - 4].kind != Kind.COMMAND) return null
            if (s.substring(out[k - 4].start, out[k - 4].end) != "\\begin") return null
            val name = s.substring(out[k - 2].start, out[k - 2].end)
            return if (name in verbatimEnvironments) name else null
        }

        /** Adds the body of a verbatim environment up to its \end (or the end of the text) as one token. */
        private fun verbatimEnvironment(s: String, start: Int, name: String, out: MutableList<Token>): Int {
            val closer = "\\end{$name}"
            // The \end itself is lexed normally afterwards; without one the body runs to the end
            // of the text.
            val at = s.indexOf(closer, start)
            val j = if (at < 0) s.length else at
            // An empty body adds no token.
            if (j > start) out.add(Token(Kind.VERBATIM, start, j))
            return j
        }

        private fun emit(out: MutableList<Token>, kind: Kind, start: Int, end: Int) {
            out.add(Token(kind, start, end))
        }
    }
}
