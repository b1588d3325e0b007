/*
 * Compiles real LaTeX projects through CompileClient against a loopback compile server and account
 * server. signedInClient starts a fresh pair of servers sharing one CompileTokens signer, signs in
 * by code and wraps the session in a token service. It also registers a stop action that runs
 * after the test. project writes the given files into a new numbered folder and reads a
 * ProjectSnapshot of it. The tests check the status, page count, time limit, errors with file and
 * line, the PDF and its hash, and SyncTeX lookups.
 */
package com.bradania.latex.stubs

import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaTokenService
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.CompileClient
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.CompileResult
import com.bradania.latex.core.ProjectSnapshot
import com.bradania.latex.core.SyncTeX
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Compiles through core's CompileClient, signed in by code, against the loopback stand-ins. */
class StandInCompileTest {
    @TempDir lateinit var dir: File

    /**
     * Stop actions for each started server pair, run in order after each test.
     */
    private val started = mutableListOf<() -> Unit>()
    private var projects = 0

    @AfterEach
    fun stop() = started.forEach { it() }

    /** Starts both stand-ins, signs in by code and joins a compile client as the app does. */
    private suspend fun signedInClient(limits: Map<String, Int>? = null): Pair<CompileClient, BradaniaTokenService> {
        val signer = CompileTokens()
        // The folder name uses the number of pairs started so far, so every call gets its own
        // server folder.
        val root = dir.resolve("server-${started.size}")
        // Without limits the server uses its default per-plan time, 30 s for free in the first
        // test. The third test sets the free plan to 2 s.
        val compile = (if (limits == null) CompileService(root, signer) else CompileService(root, signer, limits)).start()
        val account = AccountApi(listOf(compile.url), signer).start()
        started += { account.stop(); compile.stop() }
        val api = BradaniaApi(ClientInfo("linux", "1.0", "1"), base = account.url)
        api.requestCode("ada@example.org", "en")
        val session = api.signIn("ada@example.org", account.codeFor("ada@example.org")!!)
        // The token service posts empty proofs with the session token to the account's token
        // endpoint. The first test checks that the token it returns is for the free plan.
        val tokens = BradaniaTokenService("${account.url}/api/latex/token") {
            BradaniaTokenService.Proofs(JsonObject(emptyMap()), session.token)
        }
        return CompileClient(tokens) to tokens
    }

    private fun project(vararg files: Pair<String, String>): ProjectSnapshot {
        // projects++ gives each snapshot a fresh folder: project-0, project-1 and so on.
        val folder = dir.resolve("project-${projects++}")
        for ((path, text) in files) folder.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
        return ProjectSnapshot.read(folder, "main")
    }

    @Test
    fun `signs in by code, takes a compile token and compiles a two-file project with a bibliography`() = runBlocking<Unit> {
        val (client, tokens) = signedInClient()
        assertEquals("free", tokens.token(false).plan)
        val snapshot = project(
            "main.tex" to "\\documentclass{article}\n\\begin{document}\nAs shown in \\cite{knuth84}.\n" +
                "\\input{sections/method}\n\\bibliographystyle{plain}\n\\bibliography{refs}\n\\end{document}\n",
            "sections/method.tex" to "\\section{Method}\nWe measure twice.\n",
            "refs.bib" to "@book{knuth84, author={Donald E. Knuth}, title={The {\\TeX}book},\n" +
                "  publisher={Addison-Wesley}, year={1984}}\n",
        )

        val outcome = client.compile("p1", snapshot, "main.tex")

        val result = outcome.result
        assertEquals(CompileResult.Status.SUCCESS, result.status)
        // The bibliography is resolved, so the one-page PDF contains the citation label [1] and
        // the publisher. 30 is the free plan's default limit in seconds.
        assertEquals(1, result.pages)
        assertEquals(30, result.limitS)
        val pdf = assertNotNull(outcome.pdf)
        // The reported hash must equal the SHA-256 of the PDF bytes received.
        assertEquals(ProjectSnapshot.sha256(pdf), result.pdfSha256)
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        assertTrue("[1]" in text && "Addison-Wesley" in text, text)
        val synctex = assertNotNull(SyncTeX.fromGzip(assertNotNull(outcome.synctex)))
        assertNotNull(synctex.forward("main.tex", 3))
        assertNotNull(synctex.forward("sections/method.tex", 1))
    }

    @Test
    fun `a document with an error fails with the file and line of the error`() = runBlocking<Unit> {
        val (client, _) = signedInClient()
        val snapshot = project(
            "main.tex" to "\\documentclass{article}\n\\begin{document}\n\\input{chapter}\n\\end{document}\n",
            "chapter.tex" to "% the only chapter\n\\undefinedmacro\n",
        )

        val outcome = client.compile("p2", snapshot, "main.tex")

        assertEquals(CompileResult.Status.FAILURE, outcome.result.status)
        assertEquals(listOf(CompileIssue("chapter.tex", 2, "Undefined control sequence.")), outcome.result.errors)
        assertNull(outcome.pdf)
        assertTrue("Undefined control sequence" in assertNotNull(outcome.log))
    }

    @Test
    fun `a build with errors that still typesets is partial, and one past the plan's limit times out`() = runBlocking<Unit> {
        val (client, _) = signedInClient(limits = mapOf("free" to 2))
        val partial = client.compile("p3", project(
            "main.tex" to "\\documentclass{article}\n\\begin{document}\nSome text.\n\\undefinedmacro\n\\end{document}\n",
        ), "main.tex")
        assertEquals(CompileResult.Status.PARTIAL, partial.result.status)
        assertEquals(CompileIssue("main.tex", 4, "Undefined control sequence."), partial.result.errors.single())
        assertNotNull(partial.pdf)

        // The macro expands to itself without end, so the run hits the 2 s free limit. The result
        // reports TIMEOUT, that limit and pro as the upgrade, with no PDF.
        val endless = client.compile("p4", project(
            "main.tex" to "\\documentclass{article}\n\\begin{document}\n\\def\\again{\\again}\\again\n\\end{document}\n",
        ), "main.tex")
        assertEquals(CompileResult.Status.TIMEOUT, endless.result.status)
        assertEquals(2, endless.result.limitS)
        assertEquals("pro", endless.result.upgrade)
        assertNull(endless.pdf)
    }
}
