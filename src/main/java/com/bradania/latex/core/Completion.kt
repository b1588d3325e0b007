package com.bradania.latex.core

import java.text.Normalizer
import kotlin.math.max

/**
 * Editor autocompletion.
 */
object Completion {

    // region Context

    /** What is being completed at the cursor. */
    enum class Kind {
        COMMAND, ENVIRONMENT, END, LABEL, CITATION, FILE,
    }

    /** Which file pattern a [Kind.FILE] context accepts. */
    enum class Files {
        TEX, GRAPHICS, BIB, BIB_RESOURCE,
    }

    data class Context(
        val kind: Kind,
        /** The fragment being typed. */
        val prefix: String,
        /** Where the fragment starts, inclusive. */
        val start: Int,
        /** Where it ends, exclusive. */
        val end: Int,
        val files: Files? = null,
        /** A `\begin{` name already followed by its closing brace: insert the name only. */
        val renaming: Boolean = false,
    )

    fun context(text: String, cursor: Int): Context? {
        if (cursor < 0 || cursor > text.length) return null
        val base = TeXSource.lineStart(text, cursor)
        val lineEndIndex = TeXSource.lineEnd(text, cursor)

        // An odd run of backslashes before `k` escapes the character at `k`.
        fun escaped(k: Int): Boolean {
            var n = 0
            var j = k - 1
            while (j >= base && text[j] == '\\') {
                n++
                j--
            }
            return n % 2 == 1
        }

        var i = base
        while (i < cursor) {
            if (text[i] == '%' && !escaped(i)) return null
            i++
        }

        var partialStart = cursor
        while (partialStart > base && TeXTokens.isLetter(text[partialStart - 1])) partialStart--
        if (partialStart > base && text[partialStart - 1] == '\\' &&
            !escaped(partialStart - 1)
        ) {
            if (partialStart == cursor) return null
            var partialEnd = cursor
            while (partialEnd < lineEndIndex && TeXTokens.isLetter(text[partialEnd])) partialEnd++
            return Context(
                Kind.COMMAND,
                text.substring(partialStart, cursor),
                partialStart - 1,
                partialEnd,
            )
        }

        var opening = cursor - 1
        while (opening >= base && text[opening] != '{') {
            if (text[opening] == '}' || text[opening] == '\\' || text[opening] == '$') return null
            opening--
        }
        if (opening < base || escaped(opening)) return null

        val command = commandBefore(text, opening, base) ?: return null
        val argument = text.substring(opening + 1, cursor)
        val multiple = command in refCommands || command in citeCommands ||
            command == "bibliography" || command == "includeonly"
        var fragmentStart = opening + 1
        if (multiple) {
            val comma = text.lastIndexOf(',', cursor - 1)
            if (comma > opening) fragmentStart = comma + 1
        }
        while (fragmentStart < cursor && text[fragmentStart] == ' ') fragmentStart++

        var fragmentEnd = cursor
        while (fragmentEnd < lineEndIndex) {
            val ch = text[fragmentEnd]
            if (ch == '}' || ch == ',' || ch == '{' || ch == '\\' || (multiple && ch == ' ')) break
            fragmentEnd++
        }

        val prefix = text.substring(fragmentStart, cursor)
        return when (command) {
            "begin" -> {
                val closed = fragmentEnd < lineEndIndex && text[fragmentEnd] == '}'
                Context(
                    Kind.ENVIRONMENT, argument, fragmentStart,
                    if (closed) fragmentEnd + 1 else fragmentEnd,
                    renaming = closed && fragmentEnd > fragmentStart,
                )
            }
            "end" -> Context(Kind.END, argument, fragmentStart, fragmentEnd)
            in refCommands -> Context(Kind.LABEL, prefix, fragmentStart, fragmentEnd)
            in citeCommands -> Context(Kind.CITATION, prefix, fragmentStart, fragmentEnd)
            in texInputs ->
                Context(Kind.FILE, prefix, fragmentStart, fragmentEnd, Files.TEX)
            "includegraphics" ->
                Context(Kind.FILE, prefix, fragmentStart, fragmentEnd, Files.GRAPHICS)
            "bibliography" ->
                Context(Kind.FILE, prefix, fragmentStart, fragmentEnd, Files.BIB)
            "addbibresource" ->
                Context(Kind.FILE, prefix, fragmentStart, fragmentEnd, Files.BIB_RESOURCE)
            else -> null
        }
    }

    /** The command whose argument `text[brace]` opens, if any. */
    private fun commandBefore(text: String, brace: Int, base: Int): String? {
        var cursor = brace - 1
        while (cursor >= base && text[cursor] == ' ') cursor--
        while (cursor >= base && text[cursor] == ']') {
            var depth = 0
            while (cursor >= base) {
                val ch = text[cursor]
                if (ch == ']') depth++
                else if (ch == '[') { depth--; if (depth == 0) break }
                cursor--
            }
            cursor--
            while (cursor >= base && text[cursor] == ' ') cursor--
        }
        if (cursor >= base && text[cursor] == '*') cursor--
        val end = cursor + 1
        while (cursor >= base && TeXTokens.isLetter(text[cursor])) cursor--
        if (cursor < base || text[cursor] != '\\' || cursor + 1 >= end) return null
        return text.substring(cursor + 1, end)
    }

    // endregion

    // region Suggestions

    /** Inserts the typed key or path as is, adding the closing brace unless one already follows. */
    private fun keySnippet(closed: Boolean, inserted: String): Snippet =
        if (closed) Snippet(inserted) else Snippet(inserted + "}")

    /** A suggestion replacing the span of [context]. */
    private fun makeItem(
        context: Context,
        label: String,
        detail: String?,
        note: String?,
        snippet: Snippet,
        source: String,
        labelKind: OutlineItem.Kind? = null,
    ): Suggestion =
        Suggestion(label, detail, note, context.kind, context.start, context.end, snippet, source, labelKind)

    data class Suggestion(
        val label: String,
        val detail: String?,
        val note: String?,
        val kind: Kind,
        val start: Int,
        val end: Int,
        val snippet: Snippet,
        val source: String,
        val labelKind: OutlineItem.Kind? = null,
        val citation: Citation? = null,
        val citationSource: CitationSource? = null,
    ) {
        /** The text with the suggestion in; a citation's source is told it was picked. */
        fun apply(text: String): Pair<String, Int> =
            snippet.applied(text, start, end).also { citation?.let { citationSource?.picked(it) } }
    }

    fun suggestions(
        context: Context,
        text: String,
        index: ProjectIndex,
        citations: List<CitationSource> = listOf(ProjectBibliography(index.bibliography)),
        currentFile: String? = null,
    ): List<Suggestion> {
        val closed = context.end < text.length &&
            (text[context.end] == '}' || text[context.end] == ',')

        return when (context.kind) {
            Kind.COMMAND -> {
                val own = index.commands.map { command ->
                    val braces = "{}".repeat(max(0, command.arguments - if (command.optionalDefault) 1 else 0))
                    makeItem(context, "\\" + command.name, braces.ifEmpty { null }, command.file,
                        LaTeXCatalog.Command(command.name, braces).snippet, "project")
                }
                val catalog = LaTeXCatalog.commands.map { command ->
                    makeItem(context, "\\" + command.name, command.glyph ?: command.arguments.ifEmpty { null },
                        null, command.snippet, "catalog")
                }
                val fromProject = own.distinctBy { it.label }
                val projectNames = fromProject.mapTo(HashSet()) { it.label }
                val merged = (catalog.filter { it.label !in projectNames } + fromProject)
                return best(merged, context.prefix, fuzzy = true) { it.label.drop(1) }
            }
            Kind.ENVIRONMENT -> {
                val indent = Snippet.indentation(text, context.start)
                val own = index.environments.map { Pair(LaTeXCatalog.Environment(it), "project") }
                val catalog = LaTeXCatalog.environments.map { Pair(it, "catalog") }
                val merged = (own + catalog).distinctBy { it.first.name }
                return best(merged.map { (env, source) ->
                    val snippet = if (context.renaming) Snippet(env.name + "}")
                    else env.snippet.indented(indent)
                    makeItem(context, env.name, env.header.replace("\u2038", "").ifEmpty { null },
                        null, snippet, source)
                }, context.prefix, fuzzy = true) { it.label }
            }
            Kind.END -> {
                val environmentsOpen = openEnvironments(text, context.start)
                val unclosed = environmentsOpen.asReversed().distinct()
                val names = unclosed.map { name ->
                    makeItem(context, name, null, null,
                        keySnippet(context.end < text.length && text[context.end] == '}', name), "project")
                }
                return best(names, context.prefix) { it.label }
            }
            Kind.LABEL -> {
                val labels = index.labels.distinctBy { it.name }
                val ranked = ranked(labels, LIMIT) { label ->
                    rank(label.name, context.prefix) ?: rank(label.context.orEmpty(), context.prefix)?.plus(2)
                }
                return ranked.map { label ->
                    makeItem(
                        context, label.name, label.context, "${label.file}:${label.line}",
                        keySnippet(closed, label.name), "project", labelKind = label.kind,
                    )
                }
            }
            Kind.CITATION -> {
                val seen = HashSet<String>()
                val cited = index.citations.toSet()
                val merged = citations.flatMap { source ->
                    source.citations(context.prefix, LIMIT)
                        .filter { seen.add(it.key) }
                        .map { citation ->
                            val detail = listOfNotNull(citation.authors, citation.year)
                                .joinToString(" ").ifEmpty { null }
                            makeItem(context, citation.key, detail, citation.title,
                                keySnippet(closed, citation.key), source.id)
                                .copy(citation = citation, citationSource = source)
                        }
                }
                return merged
                    .sortedBy { if (it.label in cited) 0 else 1 }
                    .take(LIMIT)
            }
            Kind.FILE -> {
                val built = index.files.mapNotNull { path ->
                    val ext = path.substringAfterLast('.', "").lowercase()
                    val inserted = when (context.files) {
                        null -> return@mapNotNull null
                        Files.TEX -> {
                            if ((ext != "tex" && ext != "ltx") || path == currentFile) return@mapNotNull null
                            if (ext == "tex") path.dropLast(4) else path
                        }
                        Files.GRAPHICS -> if (ext in graphicsExtensions) path else return@mapNotNull null
                        Files.BIB -> if (ext != "bib") return@mapNotNull null else path.dropLast(4)
                        Files.BIB_RESOURCE -> if (ext == "bib") path else return@mapNotNull null
                    }
                    makeItem(context, path, null, null, keySnippet(closed, inserted), "project")
                }
                return best(built, context.prefix) { it.label }
            }
        }
    }

    /** The environments still open at [offset], innermost last. */
    private fun openEnvironments(text: String, offset: Int): List<String> {
        val unclosed = mutableListOf<String>()
        val masked = TeXSource.masked(text)
        for (mark in TeXSource.environmentMarks(masked)) {
            if (mark.start >= offset) break
            if (mark.begin) unclosed += mark.name
            else {
                val index = unclosed.indexOfLast { it == mark.name }
                if (index >= 0) unclosed.subList(index, unclosed.size).clear()
            }
        }
        return unclosed
    }

    /** Matches sorted by rank, keeping the caller's order among equals. */
    private fun best(
        items: List<Suggestion>,
        prefix: String,
        fuzzy: Boolean = false,
        key: (Suggestion) -> String,
    ): List<Suggestion> = ranked(items, LIMIT) { rank(key(it), prefix, fuzzy) }

    /** The items [rank] accepts, best rank first, at most [limit] of them. */
    internal fun <T> ranked(items: List<T>, limit: Int, rank: (T) -> Int?): List<T> {
        val matches = mutableListOf<Pair<Int, T>>()
        for (item in items) rank(item)?.let { matches += it to item }
        return matches.asSequence().sortedBy { it.first }.take(limit).map { it.second }.toList()
    }

    /** Accents and case folded away, so `elan` reaches `Élan`. */
    fun fold(s: String): String {
        val lowered = s.lowercase()
        val decomposed = Normalizer.normalize(lowered, Normalizer.Form.NFD)
        return combiningMarks.replace(decomposed, "")
    }

    /** 0 literal prefix, 1 folded prefix, 2 substring, 3 subsequence; `null` rejects. */
    fun rank(candidate: String, typed: String, fuzzy: Boolean = false): Int? {
        if (typed.isEmpty() || candidate.startsWith(typed)) return 0
        val candidateKey = fold(candidate)
        val typedKey = fold(typed)
        if (candidateKey.startsWith(typedKey)) return 1
        if (candidateKey.contains(typedKey)) return 2
        if (!fuzzy || candidateKey.firstOrNull() != typedKey.firstOrNull()) return null
        var from = 0
        for (character in typedKey) {
            val at = candidateKey.indexOf(character, from)
            if (at < 0) return null
            from = at + 1
        }
        return 3
    }

    // endregion

    private val refCommands = setOf(
        "ref", "eqref", "autoref", "cref", "Cref", "pageref", "nameref",
        "vref", "Vref", "labelcref", "cpageref", "Autoref", "subref",
    )
    private val citeCommands = setOf(
        "cite", "citep", "citet", "citealp", "citealt", "citeauthor", "citeyear",
        "citeyearpar", "Citep", "Citet", "Citeauthor",
        "parencite", "Parencite", "textcite", "Textcite", "autocite", "Autocite",
        "footcite", "footcitetext", "smartcite", "supercite", "nocite",
        "fullcite", "citetitle", "citenum",
    )
    private val texInputs = setOf("input", "include", "subfile", "includeonly")
    private val graphicsExtensions = setOf("png", "jpg", "jpeg", "pdf", "eps", "svg")

    private const val LIMIT = 40

    private val combiningMarks = Regex("\\p{Mn}+")
}
