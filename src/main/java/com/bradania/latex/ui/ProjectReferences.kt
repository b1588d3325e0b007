package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import com.bradania.family.InboxItem
import com.bradania.family.Paper
import com.bradania.family.PaperRef
import com.bradania.latex.core.BibEntry
import com.bradania.latex.core.BibTeX
import com.bradania.latex.core.BibliographyLine
import com.bradania.latex.core.CatalogSnapshot
import com.bradania.latex.core.CitationSource
import com.bradania.latex.core.Citations
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.LaTeXText
import com.bradania.latex.core.ManagedBibliography
import com.bradania.latex.core.ProjectBibliography
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectIndex
import com.bradania.latex.core.BradaniaCitations
import com.bradania.latex.core.BradaniaPaper
import com.bradania.latex.core.ReferenceKeys
import com.bradania.latex.core.Snippet
import com.bradania.latex.core.Texts
import kotlinx.coroutines.withContext

/**
 * The project's connection to the user's Bradania library.
 *
 * 1. A connected collection is written to a managed `bib` file.
 * 2. A cited paper (from the `Project` view or from the inbox) gets its entry in a `bib` file
 *    and its citation in the active `.tex` file.
 *
 * A managed file the user hand-edited is reported and never overwritten without being told. */
class ProjectReferences(
    private val session: ProjectSession,

    /** The library and the entries it resolves to.*/
    private val bradania: BradaniaModel,

    /** The interface strings*/
    private val texts: () -> Texts,
) {
    private companion object {
        /** Upper bound on search results. */
        const val SHEET_LIMIT = 2_000
    }

    // Sync options
    /** The project's reference settings, if connected.*/
    val references: ProjectConfig.References? get() = session.config.references

    /** Whether the Bradania library is available.*/
    val enabled: Boolean get() = bradania.enabled

    /** The library snapshot */
    private val snapshot: CatalogSnapshot get() = bradania.snapshot

    /** The collection the references points at.*/
    val linked: Catalogue.Collection?
        get() = references?.let { snapshot.collection(it.link) }

    /** The connected collection membership (cache keyed on the snapshot and link)*/
    private var linkedFor: Triple<CatalogSnapshot, CollectionLinks.Link, Set<PaperRef>>? = null

    private fun linkedRefs(): Set<PaperRef> {
        val link = references?.link ?: return emptySet()
        val snap = snapshot
        // The cache hits only for the same snapshot instance; a new snapshot rebuilds the set even
        // when its content is equal.
        linkedFor?.let { (s, l, refs) -> if (s === snap && l == link) return refs }
        val refs = (snap.members(link) ?: emptyList()).map { it.ref }.toHashSet()
        linkedFor = Triple(snap, link, refs)
        return refs
    }

    // The shared reference surface
    /** The project's `.bib` files */
    private val bibFiles: List<String>
        get() = session.files.filter { it.endsWith(".bib") }

    private fun bibEntries(files: List<String> = bibFiles): List<BibEntry> =
        files.flatMap { f -> session.text(f)?.let { BibTeX.parse(it, f) } ?: emptyList() }

    /** The `.bib` texts the key index was built from, and that index */
    private var keysFor: Pair<List<String?>, ReferenceKeys.Index>? = null

    /** The key index over the project's `.bib` entries */
    private fun keys(): ReferenceKeys.Index {
        val files = bibFiles
        val now = files.map { session.text(it) }
        // Texts are compared by identity, so any new text instance or a change in the number of
        // `.bib` files rebuilds the index.
        keysFor?.let { (had, index) -> if (had.size == now.size && had.indices.all { had[it] === now[it] }) return index }
        val index = ReferenceKeys.Index(bibEntries(files))
        keysFor = now to index
        return index
    }

    /** Resolves a paper to its citation key */
    fun keyOf(paper: BradaniaPaper): String = keys().resolve(paper).key

    /** Reference providers for completion. */
    fun citationSources(index: ProjectIndex): List<CitationSource> {
        val bib = ProjectBibliography(index.bibliography, index.citations.toSet())
        // The project's own bibliography is always offered; library papers only when the library
        // is available.
        if (!enabled) return listOf(bib)
        return listOf(
            bib,
            BradaniaCitations(snapshot, keys(), linkedRefs()) { paper, key -> add(paper, key) },
        )
    }

    // Search and cite

    /** The papers matching a query */
    fun search(query: String): List<BradaniaPaper> =
        snapshot.search(query.trim(), SHEET_LIMIT, linkedRefs())

    /** Inserts a reference to the paper [paper]. */
    fun cite(paper: BradaniaPaper, highlight: Paper.Highlight? = null) {
        // The page label is preferred; otherwise the page number is used as text.
        session.insertAtCursor(
            citation(paper, highlight?.text, highlight?.let { it.pageLabel ?: it.page.toString() }).first,
        )
    }

    /** Cites the paper, bringing along its bibliography entry if the `.bib` lacks it.
     * @param alsoCited Keys the manager should treat as cited even though they
     * will not be in the document yet. */
    private fun citation(
        paper: BradaniaPaper,
        quote: String?,
        page: String?,
        alsoCited: Set<String> = emptySet(),
    ): Pair<String, String> {
        val r = keys().resolve(paper)
        // The entry is added before the citation text is built, so the key is in a `.bib` by the
        // time it is inserted.
        if (!r.present) add(paper, r.key, alsoCited)
        val command = quote?.let { LaTeXText.quote(it, r.key, page) } ?: LaTeXText.cite(r.key, page)
        return command to r.key
    }

    // Inbox

    /** Takes the waiting inbox items, inserts their citations, quotes and formulas
     * into the open `.tex` file and consumes them.*/
    suspend fun receiveInbox() {
        if (!enabled || session.selected?.endsWith(".tex") != true) return
        val waiting = withContext(kotlinx.coroutines.Dispatchers.IO) { bradania.catalog.inbox() }
        if (waiting.isEmpty()) return
        // Checked again after the IO suspension, since the user may have switched away from the
        // `.tex` file while the inbox was loading.
        if (session.selected?.endsWith(".tex") != true) return
        // Keys cited earlier in this batch, passed on as alsoCited so each sync keeps their
        // entries before any of them reach the document.
        val going = HashSet<String>()
        // The mode is taken once, at the cursor before anything is inserted, and applies to every
        // formula in the batch.
        val mode = FormulaInsertion.mode(session.editor.text, session.editor.selection.start)
        var display = false
        val inserted = waiting.mapNotNull { (entry, item) ->
            if (item.kind == InboxItem.Kind.FORMULA) {
                val latex = item.latex.orEmpty().trim()
                if (latex.isEmpty()) {
                    null
                } else {
                    if (mode == FormulaInsertion.Mode.DISPLAY) display = true
                    FormulaInsertion.snippet(latex, mode).text
                }
            } else {
                val quote = if (item.kind == InboxItem.Kind.QUOTE) item.text.orEmpty() else null
                // A paper missing from the snapshot is cited with the item's own key and BibTeX,
                // written to a `.bib` other than the managed one.
                val paper = snapshot.find(item.paper, entry.edition)
                if (paper != null) {
                    citation(paper, quote, item.pageLabel, going)
                        .also { going.add(it.second) }.first
                } else {
                    val key = item.paper.citeKey
                    append(key, item.paper.bibtex, personalBibTarget())
                    quote?.let { LaTeXText.quote(it, key, item.pageLabel) }
                        ?: LaTeXText.cite(key, item.pageLabel)
                }
            }
        }
        // A single display formula turns the whole batch into one indented block, one item per
        // line; otherwise items are joined by spaces inline.
        if (display) insertBlock(session) { Snippet(inserted.joinToString("\n")).indented(it).text }
        else if (inserted.isNotEmpty()) session.insertAtCursor(inserted.joinToString(" "))
        // Items are consumed only after insertion, and all fetched items are consumed, including
        // blank formulas that inserted nothing.
        withContext(kotlinx.coroutines.Dispatchers.IO) { waiting.forEach { bradania.catalog.consume(it.first) } }
    }

    /** The `.bib` file new entries go to */
    private fun bibTarget(): String {
        val text = session.main?.let { session.text(it) }
        return Citations.bibTarget(text, session.files)
    }

    /** But if the project is connected, personal keys go in a `.bib` file other
     * than the managed `.bib`.
     *
     * Falls back to `references.bib` (or `personal.bib` when that is the managed file) when the
     * project has no other `.bib` file. */
    private fun personalBibTarget(): String {
        val target = bibTarget()
        // When not connected, references is null and the plain target is always returned.
        if (target != references?.bib) return target
        return session.files.firstOrNull { it.endsWith(".bib") && it != target }
            ?: "references.bib".takeIf { it != target } ?: "personal.bib"
    }

    /** Adds the paper's entry to a `.bib` and, when connected, resyncs the managed file */
    private fun add(paper: BradaniaPaper, key: String, alsoCited: Set<String> = emptySet()) {
        val entry = ReferenceKeys.entry(paper, key)
        // Without a connection the entry goes to the usual target and no sync runs.
        val refs = references ?: return append(key, entry, bibTarget())
        // The state is read before the append, because the append changes the file and a
        // hand-edited file must still be recognised as such.
        val before = ManagedBibliography.state(
            session.text(refs.bib)?.toByteArray(Charsets.UTF_8), refs.writtenSHA256,
        )
        append(key, entry, refs.bib)
        // A hand-edited managed file still gets the entry appended, but its hash stays stale and
        // no sync runs, so the hand-edit alert remains pending.
        if (before == ManagedBibliography.DiskState.EDITED_BY_HAND) return
        val written = session.text(refs.bib) ?: return
        // The hash of our own appended text is stored before syncing, so the sync below does not
        // mistake this write for a hand edit.
        session.updateConfig { it.copy(references = it.references?.copy(writtenSHA256 = ManagedBibliography.sha256(written))) }
        // The key joins alsoCited because the citation is inserted only after this returns, so no
        // source file cites it yet.
        sync(alsoCited = alsoCited + key)
    }

    private fun append(key: String, bibtex: String, target: String) {
        val list = listOf(key to bibtex)
        val (text, added) = Citations.appending(
            list,
            session.text(target).orEmpty(),
        )
        // No keys added, for example a key already present, means no write and no message.
        if (added.isEmpty()) return
        session.writeText(target, text)
        session.show(texts().refsAdded(added.joinToString(", "), target))
    }

    // Library sync
    /** Rewrite the managed section so that managed `.bib` file matches collection.
     * Returns whether it was written.
     * @param overwrite True only after the hand-edit alert's answer was overwrite.
     * @param alsoCited Keys the manager should treat as cited even though they will
     *  not be in the document yet. */
    fun sync(overwrite: Boolean = false, alsoCited: Set<String> = emptySet()): Boolean {
        val refs = references ?: return false
        if (!enabled) return false
        val papers = snapshot.members(refs.link) ?: return false
        val current = session.text(refs.bib)
        val before = ManagedBibliography.state(current?.toByteArray(Charsets.UTF_8), refs.writtenSHA256)
        // Without an explicit overwrite, a hand-edited file is left untouched and only flagged.
        if (before == ManagedBibliography.DiskState.EDITED_BY_HAND && !overwrite) {
            editedByHand = true
            return false
        }
        editedByHand = false
        // Keys cited anywhere in the project's sources
        val cited = HashSet<String>(alsoCited)
        session.files.filter { it.endsWith(".tex") || it.endsWith(".ltx") }.forEach { f ->
            session.text(f)?.let { cited.addAll(Citations.keys(it)) }
        }
        val rendered = ManagedBibliography.render(
            current = current,
            others = bibEntries(bibFiles.filter { it != refs.bib }),
            members = papers,
            catalogue = snapshot::paper,
            cited = cited,
            header = listOf(texts().refsBibHeader),
        )
        entries = rendered.keys.size
        // Writing only on change avoids touching an unchanged file; the hash is still refreshed
        // below.
        if (rendered.text != current) session.writeText(refs.bib, rendered.text)
        val sha = ManagedBibliography.sha256(rendered.text)
        if (refs.writtenSHA256 != sha) session.updateConfig { c ->
            c.copy(references = c.references?.copy(writtenSHA256 = sha))
        }
        return true
    }

    /** Whether the managed `.bib` file was edited by hand since it was last written. */
    var editedByHand by mutableStateOf(false); private set

    fun overwrite() {
        sync(overwrite = true)
    }

    /** Number of managed entries last written to the `.bib` file */
    var entries by mutableIntStateOf(0); private set

    // Connection setup

    /** Connects the project to a collection, keeping its entries in [bib] */
    fun connect(
        link: CollectionLinks.Link,
        bib: String,
    ) {
        session.updateConfig {
            it.copy(
                references = ProjectConfig.References(
                    link.edition,
                    link.library,
                    link.collection,
                    link.subcollections,
                    bib,
                ),
            )
        }
        // Offer to add the bibliography line if the main file
        // does not reference the `.bib` file yet.
        if (sync())
            // The bibliography line is offered only after a successful sync; a hand-edited or
            // missing collection leaves addLine unchanged.
            addLine = session.main?.let { session.text(it) }?.let {
                BibliographyLine.missing(it, bib)
            }
        bradania.publishSoon(0L)
    }

    /** The pending change that would add the bibliography line to the main file */
    var addLine by mutableStateOf<BibliographyLine.Change?>(null); private set

    /** Disconnect the project and its collection. */
    fun unlink() {
        editedByHand = false
        addLine = null
        session.updateConfig { it.copy(references = null) }
        bradania.publishSoon(0L)
    }

    // citing files

    /** The citation problems found by [check]*/
    var findings by mutableStateOf<List<Citations.Finding>>(emptyList()); private set

    /** Sets the change-marks option of the connection.*/
    fun changeMarks(on: Boolean) {
        session.updateConfig { it.copy(references = it.references?.copy(marksOff = !on)) }
        bradania.publishSoon(0L)
    }

    fun answerAddLine(add: Boolean) {
        // The pending change is cleared before the main-file lookup, so the question is answered
        // once even without a main file.
        val change = addLine ?: return
        addLine = null
        val main = session.main ?: return
        if (add) session.writeText(main, change.text)
    }

    /** Compares the `.bib` entries against the library.*/
    fun check() {
        // With the library unavailable, earlier findings are cleared instead of kept.
        if (!enabled) return run { findings = emptyList() }
        val tex = session.files.filter { it.endsWith(".tex") }.mapNotNull { session.text(it) }
        val bibs = bibFiles.mapNotNull { f -> session.text(f)?.let { f to it } }
        findings = Citations.check(tex, bibs, snapshot.resolver)
    }

    fun canUpdate(f: Citations.Finding): Boolean {
        val file = f.mismatch?.file ?: return false
        // Entries in the managed file are never updated here, since sync rewrites that file from
        // the collection.
        return enabled && file != references?.bib && f.ref?.let { snapshot.paper(it) } != null
    }

    fun update(f: Citations.Finding) {
        if (!canUpdate(f)) return
        val file = f.mismatch?.file ?: return
        val paper = f.ref?.let { snapshot.paper(it) } ?: return
        val text = session.text(file) ?: return
        // A null result leaves the file unwritten and the findings as they were.
        val rewritten = ReferenceKeys.update(f.key, paper, text) ?: return
        session.writeText(file, rewritten)
        session.show(texts().refsEntryUpdated(f.key))
        // Findings are recomputed so the updated entry no longer shows as a mismatch.
        check()
    }
}
