package com.bradania.latex.core

import com.bradania.family.Paper
import com.bradania.family.PaperRef

/**
 * BibTeX parsing is `com.bradania.latex.core.BibTeX`; TeX lexical analysis is
 * `TeXTokens`. This file keeps citation-specific interpretation.
 */
object Citations {

    /**
     * The citation keys a LaTeX source uses. For every command whose name
     * contains `cite` (`\cite`, `\citet`, `\citep`, `\autocite`, `\parencite`,
     * …), keys are taken from the braced argument after up to two optional
     * arguments, with `%` comments removed.
     */
    fun keys(source: String): List<String> = keys(TeXTokens(source))

    /** [keys] for an already tokenized source. */
    fun keys(s: TeXTokens): List<String> {
        // Drops repeated keys but keeps the order of first use.
        val out = LinkedHashSet<String>()
        var i = 0
        while (i < s.tokens.size) {
            val name = s.commandName(i)?.lowercase()
            if (name != null && "cite" in name) {
                // BibLaTeX multi-key commands repeat brace groups:
                // `\cites{a}{b,c}`.
                val multiple = name.endsWith("cites")
                var j = s.skipStar(i + 1)
                do {
                    // Classic `\cite[style]{key}` has one optional argument;
                    // BibLaTeX `\parencite[prenote][postnote]{key}` has two.
                    for (optional in 0 until 2) {
                        // No optional argument ends the loop early, so zero, one or two are
                        // accepted.
                        val argument = s.optional(j) ?: break
                        j = argument.close + 1
                    }
                    // With no braced group left, stop. For the multi-key commands, this is how the
                    // repeated groups end.
                    val group = s.group(j) ?: break
                    // Comments are stripped line by line before splitting on commas, because a `%`
                    // ends only its own line. Lines are joined with spaces so keys spread over
                    // several lines still split cleanly. A bare `*` (as in `\nocite{*}`) is not a
                    // key.
                    s.text.substring(group.contentStart, group.contentEnd)
                        .split('\n')
                        .joinToString(" ", transform = ::stripComment)
                        .split(',')
                        .map(String::trimBlank)
                        .filterTo(out) { it.isNotEmpty() && it != "*" }
                    j = group.close + 1
                } while (multiple)
                // Guarantees the scan always moves forward, even when no argument was consumed.
                i = maxOf(j, i + 1)
                continue
            }
            i++
        }
        return out.toList()
    }

    /** Keys defined in a BibTeX source. */
    fun keysInBib(bib: String): Set<String> =
        BibTeX.parse(bib).mapTo(mutableSetOf()) { it.key }

    private val BIBLIOGRAPHY =
        Regex("""\\(?:bibliography|addbibresource)\{([^}]+)\}""")

    /**
     * The active part of one line: everything before the first unescaped `%`.
     * `\%` is a literal percent sign and stays.
     */
    private fun stripComment(line: String): String {
        var escaped = false
        for ((i, c) in line.withIndex()) {
            if (c == '%' && !escaped) return line.substring(0, i)
            // A backslash escapes only the next character, so `\\` is a line break and a `%` after
            // it still starts a comment. For example, `a\\%b` becomes `a\\`, while `a\%b` stays
            // whole.
            escaped = c == '\\' && !escaped
        }
        return line
    }

    /**
     * `bib` with the entries whose keys it lacks appended, plus the keys
     * added. Existing text is preserved byte-for-byte: each entry is separated
     * by one blank line and ends with a newline.
     */
    fun appending(entries: List<Pair<String, String>>, bib: String): Pair<String, List<String>> {
        val have = keysInBib(bib)
        val out = StringBuilder(bib)
        val added = mutableListOf<String>()
        for ((key, entry) in entries) {
            // Keys already in the file are skipped. A key repeated within `entries` is appended
            // only once, using its first entry.
            if (key in have || key in added) continue
            when {
                out.isEmpty() -> Unit                    // empty file: no leading blank line
                out.endsWith("\n\n") -> Unit             // already separated
                out.endsWith("\n") -> out.append('\n')   // one separating blank line
                else -> out.append("\n\n")               // unterminated final line
            }
            out.append(entry.trimBlank()).append('\n')
            added.add(key)
        }
        return out.toString() to added
    }

    /**
     * Which `.bib` a new reference belongs in: the first file named by a
     * braced `\bibliography{…}`, so `\bibliographystyle` can't be mistaken
     * for it. BibLaTeX's `\addbibresource{references.bib}` also names the
     * file. Failing both, the first `.bib` in the project, failing that the
     * conventional name.
     */
    fun bibTarget(mainText: String?, files: List<String>): String {
        // Only the first matching command in the main text counts.
        mainText?.let { BIBLIOGRAPHY.find(it) }?.let { match ->
            val name = (match.groupValues[1].split(',').firstOrNull(String::isNotEmpty) ?: "references").trim()
            return if (name.endsWith(".bib")) name else "$name.bib"
        }
        return files.firstOrNull { it.endsWith(".bib") } ?: "references.bib"
    }

    data class Noticed(val key: String, val paper: BradaniaPaper, val notice: Paper.Notice)

    /** First entry for each key. */
    fun firstEntries(entries: List<BibEntry>): Map<String, BibEntry> =
        HashMap<String, BibEntry>().also { out ->
            for (entry in entries) out.putIfAbsent(entry.key, entry)
        }

    /**
     * Every retraction, correction, and expression of concern for the given
     * keys. `entries` is passed on to [resolver] for each key; only the first
     * paper it returns is used.
     */
    fun notices(
        cited: List<String>, entries: Map<String, BibEntry>,
        resolver: ReferenceResolver,
    ): List<Noticed> = cited.flatMap { key ->
        val paper = resolver.papers(key, entries[key]).firstOrNull() ?: return@flatMap emptyList()
        // A paper with no notices contributes nothing, and one with several gives one result per
        // notice.
        paper.paper.notices.map { Noticed(key, paper, it) }
    }

    /** One thing worth telling the author about a reference they've cited. */
    data class Finding(
        val kind: Kind,
        val key: String,
        val title: String?,
        val url: String?,
        /** Provenance of [title], when a paper lookup supplied it. */
        val ref: PaperRef? = null,
        /** Present only for [Kind.MISMATCH]. */
        val mismatch: Mismatch? = null,
    ) {
        enum class Kind {
            /**
             * Declaration order is reporting order: `check` sorts findings by kind, so retractions
             * come first and mismatches last. Reordering these constants changes the output.
             */
            RETRACTED, CONCERN, CORRECTED, NOT_IN_BIB, MISMATCH;

            /** The Bradania notice kind behind it, or null for [NOT_IN_BIB] and [MISMATCH]. */
            val notice: Paper.Notice.Kind? get() = when (this) {
                RETRACTED -> Paper.Notice.Kind.RETRACTION
                CONCERN -> Paper.Notice.Kind.CONCERN
                CORRECTED -> Paper.Notice.Kind.CORRECTION
                NOT_IN_BIB, MISMATCH -> null
            }

            companion object {
                /**
                 * `when` is exhaustive here, so every new notice kind must be mapped.
                 */
                fun of(notice: Paper.Notice.Kind) = when (notice) {
                    Paper.Notice.Kind.RETRACTION -> RETRACTED
                    Paper.Notice.Kind.CONCERN -> CONCERN
                    Paper.Notice.Kind.CORRECTION -> CORRECTED
                }
            }
        }
    }

    /**
     * Where the `.bib` entry disagrees with what Bradania knows about the same
     * paper.
     */
    data class Mismatch(
        /** The `.bib` file the entry came from. */
        val file: String,
        val fields: List<Field>,
    ) {
        data class Field(val name: Name, val bib: String, val bradania: String) {
            // `id` is the BibTeX field name.
            enum class Name(val id: String) { DOI("doi"), YEAR("year") }
        }

        companion object {

            /**
             * The fields where [entry] and [paper] disagree, compared only when
             * the entry refers to the paper itself. A field missing on either
             * side is not compared.
             */
            fun fields(entry: BibEntry, paper: BradaniaPaper): List<Field> {
                // Entries describing a different paper are expected to differ, so they are not
                // compared.
                if (ReferenceKeys.ref(entry) != paper.ref) return emptyList()
                return buildList {
                    val bibDoi = entry.doi
                    val paperDoi = paper.doi
                    if (bibDoi != null && paperDoi != null && bibDoi != paperDoi) {
                        add(Field(Field.Name.DOI, bibDoi, paperDoi))
                    }
                    val bibYear = year(entry)
                    val paperYear = paper.paper.year
                    if (bibYear != null && paperYear != null && bibYear != paperYear) {
                        add(Field(Field.Name.YEAR, bibYear.toString(), paperYear.toString()))
                    }
                }
            }

            /**
             * The four-digit year from `year`, or from the start of `date`
             * when `year` is absent.
             */
            internal fun year(entry: BibEntry): Int? {
                // `year` is unwrapped from TeX first (e.g. `{2019}` becomes `2019`). For `date`,
                // `2019-05-01` gives `2019`.
                val raw = entry.fields["year"]?.let { TeXSource.plain(it).trimBlank() }
                    ?: entry.fields["date"]?.trimBlank()?.take(4)
                // Anything but exactly four digits, such as `ca. 2019`, gives null.
                return raw?.takeIf { it.length == 4 && it.all { c -> c in '0'..'9' } }?.toInt()
            }
        }
    }

    /**
     * Every reference worth flagging — retracted, corrected, flagged — every
     * `\cite{key}` with no entry in the project's `.bib` files, and every
     * entry that disagrees with what Bradania knows about its paper.
     *
     * A key missing from the `.bib` files is reported, except when there are
     * no `.bib` files at all and Bradania resolves the key.
     */
    fun check(
        texSources: List<String>,
        bibFiles: List<Pair<String, String>>,
        resolver: ReferenceResolver,
    ): List<Finding> {
        // Keys used in several sources count once, in order of first appearance.
        val cited = texSources.flatMapTo(LinkedHashSet<String>()) { keys(it) }.toList()
        // When several files define the same key, the first file in `bibFiles` order wins.
        val entries = bibFiles.fold(HashMap<String, BibEntry>()) { acc, (path, source) ->
            BibTeX.parse(source, path).forEach { acc.putIfAbsent(it.key, it) }
            acc
        }
        // `sortedBy` is stable, so within one kind the findings keep the order the keys were first
        // cited.
        return buildList {
            notices(cited, entries, resolver).forEach { hit ->
                add(
                    Finding(
                        Finding.Kind.of(hit.notice.kind), hit.key,
                        hit.paper.title, hit.notice.url, hit.paper.ref,
                    ),
                )
            }
            for (key in cited) {
                val hit = resolver.papers(key, entries[key]).firstOrNull()
                val entry = entries[key]
                when {
                    // With no `.bib` files at all, a key Bradania resolves is not reported. Any key
                    // is reported once a `.bib` file exists.
                    entry == null -> if (bibFiles.isNotEmpty() || hit == null)
                        add(Finding(Finding.Kind.NOT_IN_BIB, key, hit?.title, null, ref = hit?.ref))

                    // An entry that Bradania can't resolve yields no finding.
                    hit != null -> {
                        val conflict = Mismatch.fields(entry, hit)
                        if (conflict.isNotEmpty()) {
                            add(Finding(
                                Finding.Kind.MISMATCH, key, hit.title, null, hit.ref,
                                Mismatch(entry.file ?: "", conflict),
                            ))
                        }
                    }
                }
            }
        }.sortedBy { it.kind }
    }
}
