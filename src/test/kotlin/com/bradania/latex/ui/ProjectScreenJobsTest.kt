package com.bradania.latex.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.CompileResult
import com.bradania.latex.core.Project
import com.bradania.latex.core.Tabular
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileService
import com.bradania.latex.stubs.CompileTokens
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The project screen's jobs through the ProjectSession it opens for a project of the AppModel,
 * compiling with the model's client against the account and compile stand-ins on loopback.
 */
class ProjectScreenJobsTest {
    @TempDir lateinit var home: File

    private val signer = CompileTokens()
    private val compile by lazy { CompileService(File(home, "served"), signer).start() }
    private val account by lazy { AccountApi(listOf(compile.url), signer).start() }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterEach
    fun stop() {
        scope.cancel()
        account.stop()
        compile.stop()
    }

    /** A signed-in model with a project folder of [files], opened as the screen opens it. */
    private fun open(vararg files: Pair<String, String>): Pair<AppModel, ProjectSession> = runBlocking {
        val model = AppModel(AppModelTestPlatform(File(home, "app"), account.url), checkUpdates = false)
        model.account.requestCode("ada@example.org", "en")
        model.account.signIn("ada@example.org", assertNotNull(account.codeFor("ada@example.org")))
        val folder = File(home, "paper").apply { mkdirs() }
        // Parent folders are made before each file is written, so nested paths work.
        for ((path, text) in files) folder.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
        model.addFolder(folder)
        // single fails unless adding the folder produced exactly one project.
        val project = model.projects.single()
        model to ProjectSession(project, model.platform.cacheRoot, scope, model.texts, model.history)
    }

    /** The Compile button: compiles with the model's client and waits for the outcome. */
    private fun compiled(model: AppModel, session: ProjectSession): CompileResult {
        // compile returns before the job finishes, so the next line polls until compiling turns
        // false.
        session.compile(model.client(), model.settings.keepWorkingCopy)
        eventually(60) { !session.compiling }
        // When there is no result, the session's message becomes the assertion text and shows why.
        return assertNotNull(session.result, session.message)
    }


    /**
     * The PDF text is extracted with PDFBox, so checks see the typeset words, not the source.
     */
    private fun pdfText(session: ProjectSession) =
        Loader.loadPDF(assertNotNull(session.pdfFile)).use { PDFTextStripper().getText(it) }

    private val doc = "\\documentclass{article}\n\\begin{document}\n"

    @Test
    fun `an edit in the editor is saved and compiled into the PDF`() {
        val (model, session) = open("main.tex" to doc + "Hello there.\n\\end{document}\n")
        assertEquals("main.tex", session.selected)

        // The edit only changes the editor text; dirty stays true until the compile writes it out,
        // as the asserts after the compile show.
        session.edit(TextFieldValue(session.editor.text.replace("Hello", "Bonjour")))
        assertTrue(session.dirty)
        val result = compiled(model, session)

        assertEquals(CompileResult.Status.SUCCESS, result.status)
        assertFalse(session.dirty)
        assertContains(File(home, "paper/main.tex").readText(), "Bonjour there.")
        // pdfVersion is 1 after the first successful compile of this session.
        assertEquals(1, session.pdfVersion)
        assertContains(pdfText(session), "Bonjour there.")
        assertContains(assertNotNull(session.message), "Compiled in")
    }

    @Test
    fun `the problems list shows the error's file and line, and a tap opens it there`() {
        val (model, session) = open(
            "main.tex" to doc + "\\input{chapter}\n\\end{document}\n",
            "chapter.tex" to "% the only chapter\n\\undefinedmacro\n",
        )
        val result = compiled(model, session)

        assertEquals(CompileResult.Status.FAILURE, result.status)
        val issue = result.errors.single()
        assertEquals(CompileIssue("chapter.tex", 2, "Undefined control sequence."), issue)
        // Compile again, nothing changed: the same error, not an empty run.
        assertEquals(listOf(issue), compiled(model, session).errors)
        // The row's tap.
        session.jumpTo(issue.file, issue.line)
        assertEquals("chapter.tex", session.selected)
        assertEquals(2, session.cursorLine)
        assertEquals(2, session.editorJump?.line)
    }

    @Test
    fun `a source line shows on its PDF page, and a click there goes back to the line`() {
        val (model, session) = open(
            "main.tex" to doc + "The first page.\n\\newpage\n\\input{second}\n\\end{document}\n",
            "second.tex" to "The second page.\n",
        )
        assertEquals(CompileResult.Status.SUCCESS, compiled(model, session).status)

        // Show line in PDF from the second file's first line.
        session.open("second.tex")
        session.jumpToPdf("second.tex", session.cursorLine)
        val target = assertNotNull(session.pdfJump).location
        assertEquals(2, target.page)

        // A click on that spot of page 2 while another file is open.
        session.open("main.tex")
        // The click lands at the centre of the target rectangle, so the reverse search falls
        // inside the same box.
        session.jumpToSource(target.page, target.rect.x + target.rect.width / 2, target.rect.y + target.rect.height / 2)
        assertEquals("second.tex", session.selected)
        assertEquals(1, session.cursorLine)
    }

    @Test
    fun `an inserted figure copies the picture into the project and includes it, loading graphicx`() {
        val (model, session) = open("main.tex" to doc + "  See the plot.\n\\end{document}\n")
        // A 40 by 30 RGB image encoded as PNG in memory; the insert must copy these bytes
        // unchanged.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
            .toByteArray()
        // The cursor after "See the": the block goes on a line of its own, indented like this one.
        val at = session.editor.text.indexOf(" plot.")
        // Only the selection changes, which places the cursor at the space before plot.
        session.edit(session.editor.copy(selection = TextRange(at)))

        // needsPackage is read before the insert; graphicx is not loaded yet, so the insert also
        // adds its usepackage line, and afterwards needsPackage reports false.
        val path = insertFigure(session, "My plot.png", png, "The plot", "fig:plot", loadPackage = needsPackage(session, "graphicx"))

        // The space in the file name becomes a hyphen, and the file goes under figures/.
        assertEquals("figures/My-plot.png", path)
        assertContentEquals(png, File(home, "paper/figures/My-plot.png").readBytes())
        assertContains(session.allFiles, path)
        val text = session.editor.text
        assertContains(text, "\\documentclass{article}\n\\usepackage{graphicx}\n")
        assertContains(text, "  See the\n  \\begin{figure}[htbp]\n    \\centering\n    \\includegraphics[width=0.8\\linewidth]{figures/My-plot.png}\n")
        // The rest of the line, " plot.", keeps its own leading space after the two-space indent,
        // which gives three spaces.
        assertContains(text, "    \\label{fig:plot}\n  \\end{figure}\n   plot.\n")
        assertFalse(needsPackage(session, "graphicx"))
        assertEquals(CompileResult.Status.SUCCESS, compiled(model, session).status)
    }

    @Test
    fun `a table is put on lines of its own, and an edited one replaces the table it was read from`() {
        val (_, session) = open("main.tex" to doc + "Numbers:\n\\end{document}\n")
        // The offset 8 is the length of "Numbers:", so the cursor sits at its end.
        session.edit(session.editor.copy(selection = TextRange(session.editor.text.indexOf("Numbers:") + 8)))
        // Two rows of two cells, both columns left-aligned, with booktabs rules.
        val table = Tabular(listOf(listOf("a", "b"), listOf("1", "2")), List(2) { Tabular.Align.LEFT }, booktabs = true)

        insertTable(session, table, null, loadPackage = needsPackage(session, "booktabs"))
        assertContains(session.editor.text, "\\usepackage{booktabs}\n")
        assertContains(session.editor.text, "Numbers:\n\\begin{tabular}{ll}\n  \\toprule\n  a & b \\\\\n")

        // Read back at the cursor and edited: the old table goes, the new one stands in its place.
        val found = assertNotNull(Tabular.at(session.editor.text, session.editor.text.indexOf("a & b")))
        // Cell (1,1) becomes 3 and column 1 is right-aligned. Passing found makes the insert
        // replace the table it was read from instead of adding a new one.
        insertTable(session, found.table.cell(1, 1, "3").align(1, Tabular.Align.RIGHT), found)
        val text = session.editor.text
        assertContains(text, "\\begin{tabular}{lr}\n  \\toprule\n  a & b \\\\\n  \\midrule\n  1 & 3 \\\\\n  \\bottomrule\n\\end{tabular}\n")
        // A single begin{tabular} means the old table is gone.
        assertEquals(1, Regex("begin\\{tabular}").findAll(text).count())

        // In a starred float with its own placement, only the tabular is replaced.
        session.edit(TextFieldValue("\\begin{table*}[t]\n\\begin{tabular}{l}\n  a \\\\\n\\end{tabular}\n\\end{table*}\n"))
        val starred = assertNotNull(Tabular.at(session.editor.text, session.editor.text.indexOf("a \\\\")))
        insertTable(session, starred.table.cell(0, 0, "b"), starred)
        // The starred environment and its [t] are left untouched; only the cell changes.
        assertEquals("\\begin{table*}[t]\n\\begin{tabular}{l}\n  b \\\\\n\\end{tabular}\n\\end{table*}\n", session.editor.text)
    }

    @Test
    fun `word counts of a small project follow the main file into its inputs`() {
        val (_, session) = open(
            "main.tex" to doc + "\\section{Two words}\nThree words here.\n\\input{body}\n\\end{document}\n",
            "body.tex" to "Four more words here, \$x^2\$ and\n\\begin{figure}[htbp]\\caption{A caption}\\end{figure}\n" +
                "\\begin{table}[h]\\begin{tabular}{lr}One & two\\end{tabular}\\end{table}\n",
            "unused.tex" to "Not counted at all.\n",
        )
        // The counts follow input from the main file; unused.tex is never input, so it does not
        // appear.
        val counts = wordCountsOf(session)

        assertEquals(listOf("main.tex", "body.tex"), counts.map { it.first })
        val (main, body) = counts.map { it.second }
        // main.tex gives 3 text words, 2 header words from the section title, no other words and 1
        // heading.
        assertEquals(listOf(3, 2, 0, 1), listOf(main.text, main.headers, main.other, main.headings))
        // A float's placement and a tabular's column spec are not words.
        assertEquals(listOf(7, 0, 2, 2, 1), listOf(body.text, body.headers, body.other, body.floats, body.inlineMath))
    }
}
