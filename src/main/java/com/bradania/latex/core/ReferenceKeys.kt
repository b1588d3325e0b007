package com.bradania.latex.core

import com.bradania.family.PaperRef

/**
 * Citation keys for catalogue papers, and the pin that ties a `.bib` entry to its catalogue
 * record: a `bradania = {<ref>}` field holding the paper's [PaperRef].
 */
object ReferenceKeys {

    /** The BibTeX field that pins an entry to its catalogue record. */
    const val FIELD = "bradania"

    /** The catalogue record an entry is pinned to, or null when it has no readable pin. */
    fun ref(entry: BibEntry): PaperRef? =
        entry.fields[FIELD]?.let { PaperRef.parse(it.trimBlank()) }

    /** The letters appended to a taken key: 1 gives `a`, 26 `z`, 27 `aa`. */
    fun suffix(n: Int): String {
        val out = StringBuilder()
        var rest = n
        while (rest > 0) {
            rest -= 1
            out.append('a' + rest % 26)
            rest /= 26
        }
        return out.reverse().toString()
    }

    /**
     * The `.bib` entry for [paper] under [key]: the fields of the catalogue's own BibTeX, with
     * the year and DOI the catalogue records, the title and authors where that BibTeX lacks
     * them, and the pin last.
     */
    fun entry(paper: BradaniaPaper, key: String): String {
        val source = BibTeX.parse(paper.paper.bibtex).firstOrNull()
        val fields = LinkedHashMap<String, String>()
        source?.fields?.forEach { (name, value) -> if (name != FIELD) fields[name] = value }
        if (fields["title"].isNullOrEmpty() && paper.title.isNotEmpty()) fields["title"] = LaTeXText.escape(paper.title)
        if (fields["author"].isNullOrEmpty() && paper.paper.authors.isNotEmpty())
            fields["author"] = paper.paper.authors.joinToString(" and ")
        paper.paper.year?.let { fields["year"] = it.toString() }
        paper.doi?.let { fields["doi"] = it }
        fields[FIELD] = paper.ref.toString()
        return format(source?.type ?: "article", key, fields)
    }

    /**
     * [text] with the entry for [key] brought in line with [paper]: its year and DOI taken from
     * the catalogue and pinned to it, every other field kept. Null when [text] has no such entry.
     */
    fun update(key: String, paper: BradaniaPaper, text: String): String? {
        val (entry, range) = BibTeX.spans(text).firstOrNull { it.first.key == key } ?: return null
        val fields = LinkedHashMap(entry.fields)
        paper.paper.year?.let { fields["year"] = it.toString() }
        paper.doi?.let { fields["doi"] = it }
        fields.remove(FIELD)
        fields[FIELD] = paper.ref.toString()
        return text.substring(0, range.first) + format(entry.type, entry.key, fields) + text.substring(range.last + 1)
    }

    private fun format(type: String, key: String, fields: Map<String, String>): String = buildString {
        append('@').append(type).append('{').append(key).append(",\n")
        fields.entries.joinTo(this, ",\n") { (name, value) -> "  $name = {$value}" }
        append("\n}")
    }

    /** Where a paper stands in the project's `.bib`: the key to cite it by, and whether an entry is there. */
    data class Resolved(val key: String, val present: Boolean)

    /** The keys of a project's `.bib` entries, and the catalogue records they are pinned to. */
    class Index(entries: List<BibEntry>) {
        private val entries = entries.toList()

        /** Lowercased, as BibTeX keys clash regardless of case. */
        private val keys = entries.mapTo(HashSet()) { it.key.lowercase() }

        /** The key of the first entry pinned to each catalogue record, read once. */
        private val pinned: Map<PaperRef, String> = buildMap { for (e in entries) ref(e)?.let { putIfAbsent(it, e.key) } }

        /** Every catalogue record an entry is pinned to. */
        val pins: Set<PaperRef> = pinned.keys

        /**
         * The key of the entry for [paper]: one pinned to it first, else one [PaperMatch] judges
         * the same paper; null when there is none.
         */
        fun present(paper: BradaniaPaper): String? =
            pinned[paper.ref] ?: entries.firstOrNull { PaperMatch.of(it, paper) == PaperMatch.SAME }?.key

        /** The present key, or else the paper's own key with the first free [suffix]. */
        fun resolve(paper: BradaniaPaper): Resolved {
            present(paper)?.let { return Resolved(it, true) }
            var key = paper.citeKey
            var n = 0
            while (key.lowercase() in keys) {
                n += 1
                key = paper.citeKey + suffix(n)
            }
            return Resolved(key, false)
        }
    }
}
