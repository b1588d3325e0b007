package com.bradania.latex.core

import com.bradania.family.Paper
import com.bradania.family.PaperRef

/** A catalogue paper together with the ref it is known by across the family. */
data class BradaniaPaper(val ref: PaperRef, val paper: Paper) {

    /** The edition whose catalogue holds it. */
    val edition: String get() = ref.edition

    val citeKey: String get() = paper.citeKey

    val title: String get() = paper.title

    /** Normalized like [BibEntry.doi], so the two compare directly; null when missing or empty. */
    val doi: String? by lazy { paper.doi?.let { PaperMatch.normalizedDoi(it) }?.takeIf { it.isNotEmpty() } }

    /** "Smith", "Smith & Jones" or "Smith et al.". */
    val shortAuthors: String? get() = BibTeX.shortAuthors(paper.authors.joinToString(" and "))

    val retracted: Boolean get() = paper.notices.any { it.kind == Paper.Notice.Kind.RETRACTION }

    /** Its title, authors, year, key and DOI, folded for search once. */
    private val searched: String by lazy {
        BradaniaSearch.fold(
            listOfNotNull(title, paper.authors.joinToString(" "), paper.year?.toString(), citeKey, doi)
                .joinToString(" "),
        )
    }

    /** Whether every one of the [BradaniaSearch.words] occurs in its title, authors, year, key or DOI. */
    fun matches(words: List<String>): Boolean = words.isEmpty() || words.all { it in searched }
}
