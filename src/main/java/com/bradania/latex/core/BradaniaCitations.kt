package com.bradania.latex.core

import com.bradania.family.PaperRef

/**
 * The Bradania catalogue, served as a [CitationSource]. Papers whose key is
 * already present are not served. A pick goes back through [onPick] with the
 * paper and its key.
 */
class BradaniaCitations(
    private val snapshot: CatalogSnapshot,
    private val keys: ReferenceKeys.Index,
    private val linked: Set<PaperRef>,
    private val onPick: (BradaniaPaper, String) -> Unit
) : CitationSource {

    override val id: String = "bradania"

    private val served = HashMap<String, BradaniaPaper>()

    override fun citations(matching: String, limit: Int): List<Citation> {
        // Rebuilt on each query, so a pick resolves only against the latest list. A citation from
        // an earlier list finds nothing, and onPick is not called.
        served.clear()
        return candidates(matching, limit).map { (paper, citation) ->
            // putIfAbsent: should two papers ever resolve to one key, the FIRST
            // keeps it.
            served.putIfAbsent(citation.key, paper)
            citation
        }
    }

    /** Pair each matching paper whose key is not yet present with its
     * citation. */
    internal fun candidates(matching: String, limit: Int): List<Pair<BradaniaPaper, Citation>> =
        snapshot.search(matching, limit, linked).mapNotNull { paper ->
            val resolved = keys.resolve(paper)
            // A key already present in the document is not offered again.
            if (resolved.present) null else
                paper to Citation(resolved.key, paper.shortAuthors, paper.paper.year?.toString(), paper.title, paper.retracted)
        }

    override fun picked(citation: Citation) {
        // A key this source did not serve is ignored.
        served[citation.key]?.let { onPick(it, citation.key) }
    }
}
