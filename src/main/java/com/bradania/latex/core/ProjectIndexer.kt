package com.bradania.latex.core

/**
 * Builds a [ProjectIndex] across a multi-file project.
 *
 * Per-file [FileFacts] and parsed bib entries are cached by path and reused
 * while that file's content is unchanged, so after an edit only the changed
 * file is re-derived. The outline and merged lists are rebuilt on every
 * [index] call from those cached facts. [ProjectIndex.outline] follows
 * `\input`/`\include` from `root` when given.
 *
 * Stateful: reuse one instance across edits to benefit from the cache.
 */
class ProjectIndexer {

    /** path → (content it was derived from, cached facts). */
    private val tex = HashMap<String, Pair<String, FileFacts>>()
    /** path → (content, parsed entries). */
    private val bib = HashMap<String, Pair<String, List<BibEntry>>>()

    fun index(
        files: List<String>,
        root: String?,
        read: (String) -> String?,
    ): ProjectIndex {
        val facts = LinkedHashMap<String, FileFacts>()
        val entries = ArrayList<BibEntry>()
        for (f in files) {
            val ext = f.substringAfterLast('.', "").lowercase()
            if (ext !in setOf("tex", "bib", "sty", "cls", "ltx")) continue
            val content = read(f) ?: continue
            if (ext == "bib") {
                // The cache is reused only when the content string is equal, not merely when the
                // path matches.
                val cached = bib[f]?.takeIf { it.first == content }?.second
                val parsed = cached ?: BibTeX.parse(content, f).also { bib[f] = content to it }
                entries.addAll(parsed)
                continue
            }
            // sty/cls/ltx files are indexed the same way as .tex files.
            val cached = tex[f]?.takeIf { it.first == content }?.second
            facts[f] = cached ?: FileFacts(f, content).also { tex[f] = content to it }
        }
        // Drop cached facts + entries for files no longer in the file list.
        tex.keys.retainAll(facts.keys)
        // Bib files never enter facts, so their cache is pruned against the full file list. An
        // unreadable .bib keeps its cached entries, while an unreadable .tex loses them.
        bib.keys.retainAll(files.toSet())

        val (outline, outlineFiles) = outline(root, facts, files.toSet())
        // Files reached from root come first in walk order, then the rest in list order. This
        // order decides which duplicate command definition survives distinctBy.
        val covered = (outlineFiles + facts.keys.filterNot { it in outlineFiles })
            .mapNotNull { facts[it] }

        return ProjectIndex(
            files = files,
            labels = covered.flatMap { it.labels },
            bibliography = entries.distinctBy { it.key },
            commands = covered.flatMap { it.commands }.distinctBy { it.name },
            environments = covered.flatMap { it.environments }.distinct(),
            outline = outline,
            citations = covered.flatMap { it.citations }.distinct(),
        )
    }

    /**
     * The outline reached from [root] plus the files it covers, in walk order.
     * Levels re-base so the document's shallowest heading is depth 0; non-heading
     * items nest one level past their section.
     */
    private fun outline(
        root: String?,
        facts: Map<String, FileFacts>,
        files: Set<String>,
    ): Pair<List<OutlineItem>, List<String>> {
        val items = ArrayList<OutlineItem>()
        val seen = LinkedHashSet<String>()
        if (root != null) outlineWalk(facts, seen, items, files, root)
        // For example, if the shallowest heading has level 1, its headings get depth 0 and level 2
        // headings get depth 1.
        val top = items.filter { it.kind.heading }.minOfOrNull { it.kind.level } ?: 0
        // Starting at -1 puts items that come before any heading at depth 0.
        var sectionDepth = -1
        val out = items.map { item ->
            if (item.kind.heading) {
                sectionDepth = item.kind.level - top          // the heading itself
                item.copy(depth = sectionDepth)
            } else item.copy(depth = sectionDepth + 1)        // non-heading items under it
        }
        return out to seen.toList()
    }

    private fun outlineWalk(
        facts: Map<String, FileFacts>,
        seen: LinkedHashSet<String>,
        out: ArrayList<OutlineItem>,
        files: Set<String>,
        path: String,
    ) {
        // The seen check also stops include cycles from recursing forever.
        if (path !in facts || !seen.add(path)) return          // no re-walk a shared `\input`
        for (m in facts[path]?.marks.orEmpty()) when (m) {
            is FileFacts.Item -> out.add(m.item)
            is FileFacts.Include -> resolve(m.target, files)?.let { outlineWalk(facts, seen, out, files, it) }
        }
    }

    companion object {
        /** Resolve an `\input`/`\include` target to a tracked file path. */
        fun resolve(target: String, files: Set<String>): String? {
            // The exact name is tried before appending .tex, so "ch1" resolves to "ch1.tex" but
            // "ch1.tex" matches as is.
            return listOf(target, "$target.tex").firstOrNull { it in files }
        }
    }
}
