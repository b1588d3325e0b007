package com.bradania.latex.core

import com.bradania.family.CitationMarks
import com.bradania.family.PaperRef
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.max

/**
 * Citation marks: which papers each project cites, and when each paper
 * was first cited.
 *
 * This object holds the pure rules; reading project files is done by
 * [scan].
 */
internal object CitedMarks {

    /** One cited paper, stamped with the key that cited it. */
    data class Cited(val ref: PaperRef, val key: String)

    /** Everything one project cites and when it was edited. */
    class Project(
        val id: String,
        val name: String,
        val lastEdited: Instant,
        val papers: List<Cited>,
    )

    /** Cited keys, bib entries and the newest modification time read from a project. */
    class Scanned(val cited: List<String>, val bib: List<BibEntry>, val lastEdited: Instant)

    private const val MAX_FILE: Long = 8L * 1024 * 1024

    /** Cited refs that resolve, deduped, in citation order. */
    fun papers(cited: List<String>, entries: List<BibEntry>, resolver: ReferenceResolver): List<Cited> {
        val byKey = Citations.firstEntries(entries)
        // Shared across keys, so a ref reached by two keys is kept once, stamped with the earlier
        // key.
        val seen = HashSet<PaperRef>()
        return cited.asSequence()
            .flatMap { key ->
                resolver.refs(key, byKey[key]).asSequence()
                .filter { seen.add(it) }
                .map { Cited(it, key) }
            }
            .toList()
    }

    // ── The rewrite decision ─────────────────────────────────────────────

    /**
     * Did any mark change, ignoring the update time? With no existing
     * marks, true when [next] has any papers.
     */
    fun changed(existing: CitationMarks?, next: CitationMarks): Boolean =
        if (existing == null) next.papers.isNotEmpty()
        else existing.copy(updatedAt = next.updatedAt) != next

    /**
     * The marks after one project update: the project's rows replaced by
     * its current cited set, first-cited kept, everything sorted stably.
     * [removing] and the updated project are dropped from the existing
     * marks; [keeping], when not null, limits which existing projects
     * survive.
     */
    fun updated(
        existing: CitationMarks?,
        project: Project?,
        removing: Set<String> = emptySet(),
        keeping: Set<String>? = null,
        now: Instant,
    ): CitationMarks {
        // Stamps are stored at whole seconds, e.g. 12:00:00.750 becomes 12:00:00; the same value
        // is the update time and the first-cited time of refs never seen before.
        val at = now.truncatedTo(ChronoUnit.SECONDS)
        // The updated project is always dropped first and re-added from its current papers, so a
        // project that now cites nothing disappears.
        val gone = removing + listOfNotNull(project?.id)

        // A null [keeping] keeps every project; otherwise only listed ids survive.
        val projects = (existing?.projects ?: emptyList())
            .filter { !gone.contains(it.id) && (keeping?.contains(it.id) != false) }
            .toMutableList()

        // duplicate rows for one ref merge: projects united, earliest first citation kept
        val marks = LinkedHashMap<PaperRef, CitationMarks.Mark>()
        for (row in existing?.papers ?: emptyList()) {
            val m = row.copy(projects = row.projects.filter {
                !gone.contains(it) && (keeping?.contains(it) != false)
            })
            if (m.projects.isEmpty()) continue
            val had = marks[m.ref]
            marks[m.ref] = if (had == null) m
                           else m.copy(
                               projects = (had.projects + m.projects).distinct(),
                               firstCited = minOf(had.firstCited, m.firstCited),
                           )
        }

        // Taken from every existing row before any filtering, so a ref that the updated project
        // re-cites keeps its earliest first-cited time even though that project's old rows were
        // just dropped.
        val firstCited = HashMap<PaperRef, Instant>()
        for (m in existing?.papers ?: emptyList())
            firstCited.merge(m.ref, m.firstCited) { a, b -> minOf(a, b) }

        if (project != null && project.papers.isNotEmpty()) {
            projects += CitationMarks.Project(
                id = project.id, name = project.name,
                lastEdited = project.lastEdited.truncatedTo(ChronoUnit.SECONDS),
            )
            for (c in project.papers) {
                // An existing mark keeps its original key; only a new ref takes the citing key.
                marks[c.ref] = when (val had = marks[c.ref]) {
                    null -> CitationMarks.Mark(
                        ref = c.ref, key = c.key, projects = listOf(project.id),
                        firstCited = firstCited[c.ref] ?: at,
                    )
                    else -> if (had.projects.contains(project.id)) had
                            else had.copy(projects = had.projects + project.id)
                }
            }
        }

        val papers = marks.values
            .map { it.copy(projects = it.projects.sortedWith(::swiftOrder)) }
            .sortedWith { a, b -> swiftOrder(a.ref.toString(), b.ref.toString()) }
        val citing = papers.flatMapTo(HashSet()) { it.projects }
        // Projects left with no cited paper are dropped, even if listed in [keeping].
        return CitationMarks(at, projects.filter { citing.contains(it.id) }.sortedWith { a, b -> swiftOrder(a.id, b.id) }, papers)
    }

    // ── One project's facts, read back from its files ────────────────────

    /**
     * Reads the cited keys, the bibliography, and the newest modification
     * time from [dir]. Null when [dir] is not a directory or its paths
     * cannot be listed.
     */
    fun scan(dir: File): Scanned? {
        if (!dir.isDirectory) return null
        val paths = runCatching { ProjectSnapshot.paths(dir, null) }.getOrNull() ?: return null
        // Dedupes keys across files, keeping first-seen order.
        val cited = LinkedHashSet<String>()
        val bib = ArrayList<BibEntry>()
        // Stays 0 when nothing is listed, giving the epoch as the edit time; every listed path
        // counts, not only sources.
        var newest = 0L
        for (p in paths) {
            val f = dir.resolve(p)
            newest = max(newest, f.lastModified())
            val ext = p.substringAfterLast('.', "").lowercase()
            if (ext != "tex" && ext != "bib" && ext != "ltx") continue
            // Files over 8 MiB (8,388,608 bytes) are skipped.
            if (f.length() > MAX_FILE) continue
            // unreadable files are skipped; bytes that are not UTF-8 fall back to Latin-1
            val text = runCatching { decode(f.readBytes()) }.getOrNull() ?: continue
            if (ext == "bib") bib += BibTeX.parse(text, p) else cited += Citations.keys(text)
        }
        return Scanned(cited.toList(), bib, Instant.ofEpochMilli(newest))
    }

    private fun decode(bytes: ByteArray): String =
        utf8OrNull(bytes) ?: String(bytes, Charsets.ISO_8859_1)
}
