/*
 * Indexes library papers by cite key, DOI and distinctive folded title, then resolves a cited key
 * through those indexes in turn, stopping at the first that matches. All maps are filled once in
 * the constructor, and papers turns resolved refs back into paper objects.
 */
package com.bradania.latex.core

import com.bradania.family.PaperRef

/** Resolves a cited key to library papers, using exact identity first. */
class ReferenceResolver(papers: List<BradaniaPaper>) {
    private val byRef = papers.associateBy { it.ref }
    private val byKey = HashMap<String, MutableList<BradaniaPaper>>()
    private val byDoi = HashMap<String, MutableList<BradaniaPaper>>()
    private val byTitle = HashMap<String, MutableList<BradaniaPaper>>()

    init {
        for (p in papers) {
            byKey.getOrPut(p.citeKey) { mutableListOf() }.addEdition(p)
            p.doi?.let { byDoi.getOrPut(it) { mutableListOf() }.addEdition(p) }
            val t = PaperMatch.foldedTitle(p.title).takeIf { PaperMatch.isDistinctive(it) }
            if (t != null) byTitle.getOrPut(t) { mutableListOf() }.addEdition(p)
        }
    }

    /** Distinct papers best matched for a key. Editions of one paper count once. */
    fun refs(key: String, entry: BibEntry?): List<PaperRef> {
        // An identity ref from the entry wins outright and skips every index.
        entry?.let { ReferenceKeys.ref(it)?.let { ref -> return listOf(ref) } }
        // Key matches are dropped only when PaperMatch rates them DIFFERENT from the entry; with
        // no entry, all are kept.
        val keyed = ((byKey[key] ?: emptyList()).filter { entry == null || PaperMatch.of(entry, it) != PaperMatch.DIFFERENT }).map { it.ref }
        if (keyed.isNotEmpty()) return keyed
        entry?.doi?.let { d -> byDoi[d]?.let { list -> return list.map { it.ref } } }
        entry?.title?.let { t ->
            PaperMatch.foldedTitle(t).takeIf { PaperMatch.isDistinctive(it) }?.let { q ->
                return byTitle[q].orEmpty().filter { entry.doi == null || it.doi == null || entry.doi == it.doi }.map { it.ref }
            }
        }
        return emptyList()
    }

    fun papers(key: String, entry: BibEntry?): List<BradaniaPaper> =
        refs(key, entry).mapNotNull { byRef[it] }

    private fun MutableList<BradaniaPaper>.addEdition(p: BradaniaPaper) {
        // Keeps the first paper seen for each edition value, so a list holds one paper per
        // edition.
        if (none { it.edition == p.edition }) add(p)
    }
}
