package com.bradania.latex.core

class ProjectBibliography(private val entries: List<BibEntry>, private val cited: Set<String> = emptySet()) : CitationSource {

    override val id = "bib"

    override fun citations(matching: String, limit: Int): List<Citation> {
        val needle = Completion.fold(matching)
        // Every whitespace-separated term has to occur in the entry's key, authors, title or year.
        val terms = needle.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return Completion.ranked(entries, limit) { entry ->
            val authors = (entry.fields["author"] ?: entry.fields["editor"])?.let(TeXSource::plain)
            val searched = Completion.fold(listOfNotNull(entry.key, authors, entry.title, entry.year).joinToString(" "))
            if (!terms.all(searched::contains)) return@ranked null
            // Rank 0-3: being cited weighs more than the key starting with what was typed.
            (if (entry.key in cited) 0 else 2) + (if (Completion.fold(entry.key).startsWith(needle)) 0 else 1)
        }.map { Citation(it.key, it.authors, it.year, it.title) }
    }
}
