package com.bradania.latex.core

import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import com.bradania.family.Paper
import com.bradania.family.PaperRef
import java.net.URI
import java.time.Instant

/**
 * A point-in-time view of the opened catalogues: their papers, a resolver over them,
 * collection lookup (with members) and ranked search.
 */
class CatalogSnapshot(catalogues: List<Catalogue>) {

    /** The opened catalogues, most recently updated first, then by edition descending. */
    val catalogues: List<Catalogue> =
        catalogues.sortedWith(
            compareByDescending<Catalogue> { it.updatedAt }
                .thenByDescending { it.edition },
        )

    /** Every paper across the opened editions, most recently opened first. */
    val papers: List<BradaniaPaper>

    private val byRef: Map<PaperRef, BradaniaPaper>

    /** Resolves references against [papers]. */
    val resolver: ReferenceResolver

    init {
        // distinctBy keeps the first copy of a ref, so a paper present in several catalogues is
        // taken from the most recently updated one.
        val all = this.catalogues.flatMap { catalogue ->
            catalogue.papers.mapNotNull { paper ->
                catalogue.ref(paper)?.let { BradaniaPaper(it, paper) }
            }
        }.distinctBy { it.ref }

        // Recency order; papers never opened sort last, ties keep catalogue order.
        papers = all.withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<BradaniaPaper>> {
                    // Instant.MIN puts never-opened papers after every opened one under the
                    // descending order.
                    it.value.paper.lastOpened ?: Instant.MIN
                }.thenBy { it.index },
            )
            .map { it.value }
        byRef = papers.associateBy { it.ref }
        resolver = ReferenceResolver(papers)
    }

    val isEmpty: Boolean get() = catalogues.isEmpty()

    /** Resolves a stored reference to its open paper, or null when not reachable. */
    fun paper(ref: PaperRef): BradaniaPaper? = byRef[ref]

    fun catalogue(edition: String): Catalogue? =
        catalogues.firstOrNull { it.edition == edition }

    /**
     * Resolves a collection link over the open editions, or null when the edition is not
     * open or the collection is not found in it. Matched by library and collection id.
     */
    fun collection(link: CollectionLinks.Link): Catalogue.Collection? =
        catalogue(link.edition)
            ?.collections
            ?.firstOrNull { it.library == link.library && it.id == link.collection }

    /**
     * The collection's member papers that are open: its own papers, plus those of its
     * subcollections when the link asks for them. Null when the collection can't be
     * found; member references without an open paper are skipped.
     */
    fun members(link: CollectionLinks.Link): List<BradaniaPaper>? {
        val catalogue = catalogue(link.edition) ?: return null
        val all = catalogue.collections ?: return null
        // Checked before the traversal so an unknown collection gives null rather than an empty
        // list.
        if (all.none { it.library == link.library && it.id == link.collection }) return null
        val inLibrary = all.filter { it.library == link.library }

        val ids = mutableListOf<String>()
        val queue = ArrayDeque(listOf(link.collection))
        val visited = mutableSetOf<String>()
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // The visited set stops a parent cycle or a repeated id from looping forever or adding
            // papers twice.
            if (!visited.add(id)) continue
            // Every collection in the library with this id contributes, not just the first match.
            inLibrary.filter { it.id == id }.forEach { ids += it.papers }
            if (link.subcollections) {
                // Subcollections are followed only within the link's library, breadth-first, so
                // members come out nearest level first.
                inLibrary.filter { it.parent == id }.forEach { queue.add(it.id) }
            }
        }
        return ids
            .mapNotNull { PaperRef.of(link.edition, link.library, it) }
            .distinct()
            .mapNotNull { byRef[it] }
    }

    /**
     * Ranked search over the papers matching every word of [query]. Papers whose ref is
     * in [linked] rank first; at most [limit] results are returned.
     */
    fun search(
        query: String,
        limit: Int,
        linked: Set<PaperRef> = emptySet(),
    ): List<BradaniaPaper> {
        val words = BradaniaSearch.words(query)
        val pinned = mutableListOf<BradaniaPaper>()
        val rest = mutableListOf<BradaniaPaper>()
        for (paper in papers) {
            if (!paper.matches(words)) continue
            if (paper.ref in linked) {
                pinned += paper
                // Pinned papers rank first, so once they fill the limit nothing later can enter
                // the result. Unpinned matches stop collecting at the limit, but the scan keeps
                // looking for pinned ones.
                if (pinned.size >= limit) break
            } else if (rest.size < limit) {
                rest += paper
            }
        }
        // With limit 3, two unpinned matches then one pinned give pinned, unpinned, unpinned.
        return (pinned + rest).take(limit)
    }

    /**
     * Resolves a copied paper to its open [BradaniaPaper]. The edition is [edition], or else
     * taken from a `bradania-<edition>` scheme on the copy's link; that edition is tried
     * first, then every open one. When nothing open matches but an edition was named, the
     * copy itself is wrapped under that edition.
     */
    fun find(copy: Paper, edition: String? = null): BradaniaPaper? {
        // Named edition first, then any open edition with a matching ref.
        val named = edition
            ?: copy.link?.let { link ->
                runCatching { URI(link).scheme }
                    .getOrNull()
                    ?.takeIf { it.startsWith("bradania-") }
                    ?.removePrefix("bradania-")
            }
        for (e in listOfNotNull(named) + catalogues.map { it.edition }) {
            val ref = PaperRef.of(e, copy.libraryId, copy.id) ?: continue
            byRef[ref]?.let { return it }
        }
        // The copy is wrapped only under a named edition.
        if (named == null) return null
        val ref = PaperRef.of(named, copy.libraryId, copy.id) ?: return null
        return BradaniaPaper(ref, copy)
    }

    companion object {
        /**
         * A shared snapshot with no catalogues, so isEmpty is true.
         */
        val EMPTY = CatalogSnapshot(emptyList())
    }
}
