package com.bradania.latex.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.family.CollectionLinks
import com.bradania.family.Paper
import com.bradania.latex.core.Citations
import com.bradania.latex.core.Completion
import com.bradania.latex.core.FolderFamilyFiles
import com.bradania.latex.core.ManagedBibliography
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileTokens
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The references sheet's jobs and the library's citation alerts, through BradaniaModel,
 * CitationAlertsModel and ProjectReferences as the views drive them, on a family folder written
 * here as another app of the family writes it (`latex/library-<edition>.json`, `latex/inbox/`).
 */
class ReferencesJobsTest {
    @TempDir lateinit var home: File

    /**
     * No compile URLs are given, since no test here compiles.
     */
    private val account by lazy { AccountApi(emptyList(), CompileTokens(), { null }).start() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val family by lazy { File(home, "family") }
    /**
     * Lazy so that it resolves under home after injection; mkdirs creates family/latex on first
     * use.
     */
    private val latex by lazy { File(family, "latex").apply { mkdirs() } }

    @AfterEach
    fun stop() {
        scope.cancel()
        account.stop()
    }

    /** A model signed in to an account that owns Pro when [pro], else on the free plan. */
    private fun model(pro: Boolean = true): AppModel = runBlocking {
        val email = "ada@example.org"
        // Without this grant the account stays on the free plan, which the last test relies on.
        if (pro) account.grant(email, buildJsonObject { putJsonObject("pro") { put("owned", true); put("source", "test") } })
        val model = AppModel(AppModelTestPlatform(File(home, "app"), account.url, FolderFamilyFiles.of(family)), checkUpdates = false)
        model.account.requestCode(email, "en")
        model.account.signIn(email, assertNotNull(account.codeFor(email)))
        model
    }

    /**
     * One catalogue paper as JSON. notices is spliced raw into the array, so callers pass JSON
     * objects or nothing.
     */
    private fun paper(id: String, key: String, title: String, notices: String = "") =
        """{"id":"$id","libraryId":"L","title":"$title","authors":["Smith, Ada"],"year":2020,
           "citeKey":"$key","bibtex":"@article{$key, title={$title}, journal={Journal}}",
           "notices":[$notices]}"""

    /** The Zotero edition's catalogue: two papers, the first in collection `thesis`. */
    private fun catalogue(notices: String = "") {
        // The edition in the file name is the one that the links passed to connect name.
        File(latex, "library-zotero.json").writeText(
            """{"edition":"zotero","updatedAt":"2025-03-01T10:00:00Z",
               "papers":[${paper("P1", "smith2020deep", "Deep things", notices)},
                         ${paper("P2", "jones2019other", "Other matters")}],
               "collections":[{"library":"L","id":"thesis","papers":["P1"]}]}""",
        )
    }

    /** A project folder of [files] added to the library, and its session as the screen opens it. */
    private fun open(model: AppModel, vararg files: Pair<String, String>): ProjectSession {
        val folder = File(home, "paper").apply { mkdirs() }
        // No parent folders are made here, so every path must be top-level.
        for ((path, text) in files) folder.resolve(path).writeText(text)
        model.addFolder(folder)
        // single fails unless the library holds exactly this one project.
        return ProjectSession(model.projects.single(), model.platform.cacheRoot, scope, model.texts, model.history)
    }

    private fun ProjectSession.cursorAfter(s: String) {
        // Only the selection changes, which puts the cursor just after the first occurrence of s.
        edit(editor.copy(selection = TextRange(editor.text.indexOf(s) + s.length)))
    }

    private val doc = "\\documentclass{article}\n\\begin{document}\n"

    @Test
    fun `a connected collection is kept in the managed bib, and a cited library paper joins it`() = runBlocking<Unit> {
        catalogue()
        val model = model()
        // refresh reads the catalogue the test just wrote.
        model.bradania.refresh()
        assertTrue(model.bradania.enabled)
        val session = open(model, "main.tex" to doc + "As shown by .\n\\end{document}\n")
        val references = ProjectReferences(session, model.bradania) { model.texts }

        // The collection picker's Connect.
        references.connect(CollectionLinks.Link("zotero", "L", "thesis", true), "bradania.bib")
        val bib = File(home, "paper/bradania.bib")
        assertContains(bib.readText(), "@article{smith2020deep,")
        // The connected collection holds only P1, so the bib gets smith2020deep and entries is 1.
        assertEquals(1, references.entries)
        // The main file does not load the file yet: the sheet asks, and Add writes the line.
        assertNotNull(references.addLine)
        // Answering true writes a bibliography line that names the bib without its extension.
        references.answerAddLine(true)
        assertContains(session.editor.text, "\\bibliography{bradania}")

        // Search the library and tap the paper's Cite.
        session.cursorAfter("As shown by ")
        val found = references.search("other matters").single()
        var dismissed = false
        // The action is built and invoked at once; its callback sets dismissed, which shows the
        // sheet closes after a cite.
        CiteDismissAction(references, found) { dismissed = true }()

        assertTrue(dismissed)
        assertContains(session.editor.text, "As shown by \\cite{jones2019other}.")
        val text = bib.readText()
        assertContains(text, "@article{jones2019other,")
        // The appended entry carries a field that pins it to the catalogue paper by edition,
        // library id and paper id P2.
        assertContains(text, "bradania = {zotero:L:P2}")
        assertContains(text, "@article{smith2020deep,")
        assertEquals(2, references.entries)
        // Entries that the references job adds itself do not count as hand edits.
        assertFalse(references.editedByHand)
    }

    @Test
    fun `cite completion offers a library paper, and picking it adds the entry to the managed bib`() = runBlocking<Unit> {
        catalogue()
        val model = model()
        model.bradania.refresh()
        val session = open(model, "main.tex" to doc + "See \\cite{oth}.\n\\end{document}\n")
        val references = ProjectReferences(session, model.bradania) { model.texts }
        references.connect(CollectionLinks.Link("zotero", "L", "thesis", true), "bradania.bib")
        val text = session.editor.text
        // Adding 4 skips "{oth", so the position is the end of the typed prefix.
        val at = text.indexOf("{oth") + 4

        // As the source editor asks while typing, with the session's citation sources.
        val context = assertNotNull(Completion.context(text, at))
        // jones2019other is outside the connected collection, so its offer must come from the
        // library's own citation sources.
        val offered = Completion.suggestions(context, text, session.index, references.citationSources(session.index), session.selected)
        val paper = offered.single { it.label == "jones2019other" }
        assertEquals("bradania", paper.source)
        // apply returns the new text first. The edit goes through the session, and the entry must
        // end up in the managed bib.
        session.edit(TextFieldValue(paper.apply(text).first))

        assertContains(session.editor.text, "See \\cite{jones2019other}.")
        assertContains(File(home, "paper/bradania.bib").readText(), "bradania = {zotero:L:P2}")
    }

    @Test
    fun `a hand-edited managed bib is left alone until overwritten`() = runBlocking<Unit> {
        catalogue()
        val model = model()
        model.bradania.refresh()
        val session = open(model, "main.tex" to doc + "Text.\n\\end{document}\n")
        val references = ProjectReferences(session, model.bradania) { model.texts }
        references.connect(CollectionLinks.Link("zotero", "L", "thesis", true), "bradania.bib")
        val bib = File(home, "paper/bradania.bib")
        val edited = bib.readText() + "\n% mine\n"
        // Any byte change makes the file differ from the writtenSHA256 recorded at the last
        // managed write.
        bib.writeText(edited)

        // sync returns false and leaves the text as it is while the file is edited by hand.
        assertFalse(references.sync())
        assertTrue(references.editedByHand)
        assertEquals(edited, bib.readText())
        // Citing still appends the entry, but no sync rewrites the file behind the user's back.
        session.cursorAfter("Text.")
        CiteDismissAction(references, references.search("jones2019other").single()) {}()
        assertContains(bib.readText(), "% mine")
        assertContains(bib.readText(), "@article{jones2019other,")
        // After the append the digest still differs, so the disk state stays EDITED_BY_HAND.
        assertEquals(ManagedBibliography.DiskState.EDITED_BY_HAND, ManagedBibliography.state(bib.readBytes(), session.config.references?.writtenSHA256))

        // The alert's Overwrite.
        references.overwrite()
        // overwrite drops the hand edit but keeps the cited entry.
        assertFalse(references.editedByHand)
        assertFalse("% mine" in bib.readText())
        assertContains(bib.readText(), "@article{jones2019other,")
    }

    @Test
    fun `a paper cited from the sheet and later retracted raises an alert for the project`() = runBlocking<Unit> {
        catalogue()
        val model = model()
        model.bradania.refresh()
        val session = open(model, "main.tex" to doc + "See .\n\\bibliography{refs}\n\\end{document}\n")
        val references = ProjectReferences(session, model.bradania) { model.texts }
        session.cursorAfter("See ")
        CiteDismissAction(references, references.search("deep things").single()) {}()
        // The entry went to the file the main one loads, pinned to the catalogue's paper.
        assertContains(File(home, "paper/refs.bib").readText(), "bradania = {zotero:L:P1}")
        // The cite is saved to disk before the alerts look.
        session.save()
        val alerts = model.citationAlerts
        // The first look at an edition only learns what it holds.
        alerts.look()
        assertEquals(emptyList(), alerts.alerts)

        // The same paper now carries a retraction notice, and refresh re-reads the catalogue
        // before the second look.
        catalogue(notices = """{"kind":"retraction","url":"https://example.org/notice"}""")
        model.bradania.refresh()
        alerts.look()
        // There is one alert, tied to this project, which cites smith2020deep.
        val shown = alerts.alerts.single()
        assertEquals(session.project, shown.project)
        assertEquals(Paper.Notice.Kind.RETRACTION, shown.alert.kind)
        assertEquals("“Deep things”, cited in paper, has been retracted.", model.texts.describeAlert(shown))
        // Listed on the library screen: noted as shown once.
        assertTrue(alerts.noteShown(shown))
        // noteShown returns true only the first time for a given alert.
        assertFalse(alerts.noteShown(shown))
    }

    @Test
    fun `an inbox formula is inserted at the cursor and leaves the inbox`() = runBlocking<Unit> {
        catalogue()
        val model = model()
        model.bradania.refresh()
        val session = open(model, "main.tex" to doc + "Energy: \n\\end{document}\n")
        val references = ProjectReferences(session, model.bradania) { model.texts }
        val inbox = File(latex, "inbox").apply { mkdirs() }
        // A formula item whose paper, P9, is not in the catalogue.
        File(inbox, "f1.json").writeText(
            """{"kind":"formula","createdAt":"2025-03-01T10:05:00Z","latex":"E = mc^2",
               "paper":${paper("P9", "curie1900", "Radiation")}}""",
        )
        session.cursorAfter("Energy: ")

        // receiveInbox puts the formula in as inline math at the cursor and deletes the item's
        // file.
        references.receiveInbox()

        assertContains(session.editor.text, "Energy: \$E = mc^2\$\n")
        assertFalse(File(inbox, "f1.json").exists())
    }

    @Test
    fun `inbox quotes and citations bring their entries, a paper the library lacks to a bib of its own`() = runBlocking<Unit> {
        catalogue()
        val model = model()
        model.bradania.refresh()
        val session = open(model, "main.tex" to doc + "Quoted: \n\\end{document}\n")
        val references = ProjectReferences(session, model.bradania) { model.texts }
        references.connect(CollectionLinks.Link("zotero", "L", "thesis", true), "bradania.bib")
        val inbox = File(latex, "inbox").apply { mkdirs() }
        File(inbox, "q1.json").writeText(
            """{"kind":"quote","createdAt":"2025-03-01T10:05:00Z","text":"Things & more","pageLabel":"iv",
               "paper":${paper("P2", "jones2019other", "Other matters")}}""",
        )
        File(inbox, "c1.json").writeText(
            """{"kind":"cite","createdAt":"2025-03-01T10:06:00Z",
               "paper":${paper("P9", "curie1900", "Radiation")}}""",
        )
        session.cursorAfter("Quoted: ")

        references.receiveInbox()

        // The quote, created earlier, comes before the cite. Its ampersand is escaped, and its
        // page label goes into the cite's optional argument.
        assertContains(session.editor.text, "Quoted: ``Things \\& more'' \\cite[p.~iv]{jones2019other} \\cite{curie1900}\n")
        assertContains(File(home, "paper/bradania.bib").readText(), "@article{jones2019other,")
        // The managed file holds only the library's papers; the other goes to references.bib.
        assertFalse("curie1900" in File(home, "paper/bradania.bib").readText())
        assertContains(File(home, "paper/references.bib").readText(), "@article{curie1900,")
        // Every handled item's file is removed, which leaves the inbox empty.
        assertEquals(emptyList(), inbox.listFiles()!!.toList())
    }

    @Test
    fun `the check lists retracted, missing and mismatched citations, and Update brings an entry in line`() = runBlocking<Unit> {
        catalogue(notices = """{"kind":"retraction","url":"https://example.org/notice"}""")
        val model = model()
        model.bradania.refresh()
        val session = open(
            model,
            "main.tex" to doc + "\\cite{smith2020deep} \\cite{jones2019other} \\cite{nowhere}\n\\bibliography{refs}\n\\end{document}\n",
            "refs.bib" to "@article{smith2020deep, title={Deep things}}\n\n" +
                "@article{jones2019other, title={Other matters}, year={2019}, bradania={zotero:L:P2}}\n",
        )
        val references = ProjectReferences(session, model.bradania) { model.texts }

        references.check()
        val kinds = references.findings.map { it.kind to it.key }
        // Findings come in this order: retracted, missing from every bib, and differing from the
        // catalogue paper.
        assertEquals(
            listOf(
                Citations.Finding.Kind.RETRACTED to "smith2020deep",
                Citations.Finding.Kind.NOT_IN_BIB to "nowhere",
                Citations.Finding.Kind.MISMATCH to "jones2019other",
            ),
            kinds,
        )
        val mismatch = references.findings.last()
        // refs.bib pins jones2019other to P2 but gives year 2019, while the catalogue has 2020.
        assertEquals("refs.bib", mismatch.mismatch?.file)
        // A retraction cannot be updated away, so only the mismatch can be updated.
        assertFalse(references.canUpdate(references.findings.first()))
        assertTrue(references.canUpdate(mismatch))

        // update rewrites the entry in refs.bib from the catalogue, sets the session message and
        // drops that finding, leaving the other two.
        references.update(mismatch)
        assertContains(File(home, "paper/refs.bib").readText(), "year = {2020}")
        assertEquals("Updated the entry jones2019other.", session.message)
        assertEquals(listOf(Citations.Finding.Kind.RETRACTED, Citations.Finding.Kind.NOT_IN_BIB), references.findings.map { it.kind })
    }

    @Test
    fun `without Pro the library stays closed to the project`() = runBlocking<Unit> {
        catalogue()
        val model = model(pro = false)
        model.bradania.refresh()
        // latexPro is false without the grant even though bradaniaPro is true, so the latter alone
        // does not open the library.
        assertFalse(model.bradania.latexPro)
        assertTrue(model.bradania.bradaniaPro)
        val session = open(model, "main.tex" to doc + "Energy: \n\\end{document}\n")
        val references = ProjectReferences(session, model.bradania) { model.texts }
        val item = File(latex, "inbox").apply { mkdirs() }.resolve("f1.json")
        item.writeText("""{"kind":"formula","createdAt":"2025-03-01T10:05:00Z","latex":"x","paper":${paper("P9", "k", "T")}}""")

        // With references disabled, no job below takes effect: the inbox item stays, the editor is
        // unchanged, no bib is written, no add-line prompt appears and no alerts appear.
        assertFalse(references.enabled)
        references.receiveInbox()
        assertTrue(item.exists())
        assertEquals(doc + "Energy: \n\\end{document}\n", session.editor.text)
        references.connect(CollectionLinks.Link("zotero", "L", "thesis", true), "bradania.bib")
        assertFalse(File(home, "paper/bradania.bib").exists())
        assertNull(references.addLine)
        model.citationAlerts.look()
        assertEquals(emptyList(), model.citationAlerts.alerts)
    }
}
