package com.bradania.latex.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.BradaniaTokenService
import com.bradania.latex.core.ClientInfo
import com.bradania.latex.core.CompileClient
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.CompileResult
import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.Texts
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileService
import com.bradania.latex.stubs.CompileTokens
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * ProjectSession as the project screen drives it: on the screen's own thread (the test's
 * runBlocking loop), compiling through the account and compile stand-ins on loopback.
 */
class ProjectSessionTest {
    @TempDir lateinit var dir: File

    private val texts = Texts.forLanguages(listOf("en"))
    /**
     * Each client() call adds a cleanup here; all of them run in order after the test.
     */
    private val stops = mutableListOf<() -> Unit>()
    private val cacheRoot by lazy { dir.resolve("cache") }
    private val history by lazy { HistoryStore(dir.resolve("history")) }

    /** The signed-in session the token service proves itself with; null while signed out. */
    private var signedIn: BradaniaSession? = null

    @AfterEach
    fun stop() = stops.forEach { it() }

    /**
     * A compile client joined as AppModel.client() joins it: the token service of the account
     * stand-in, proven with the signed-in session, or SignInRequired without one.
     */
    private fun client(): Pair<CompileClient, suspend () -> Unit> {
        val signer = CompileTokens()
        val compile = CompileService(dir.resolve("served"), signer).start()
        val account = AccountApi(listOf(compile.url), signer).start()
        stops += { account.stop(); compile.stop() }
        // The proofs lambda runs at each token request and reads signedIn then, so signing in
        // after the client is built still takes effect.
        val tokens = BradaniaTokenService("${account.url}/api/latex/token") {
            val token = signedIn?.token ?: throw SignInRequired()
            BradaniaTokenService.Proofs(JsonObject(emptyMap()), token)
        }
        val signIn: suspend () -> Unit = {
            val api = BradaniaApi(ClientInfo("linux", "1.0", "1"), base = account.url)
            api.requestCode("ada@example.org", "en")
            signedIn = api.signIn("ada@example.org", account.codeFor("ada@example.org")!!)
        }
        return CompileClient(tokens) to signIn
    }

    private fun project(vararg files: Pair<String, String>): Project {
        val folder = dir.resolve("paper").apply { mkdirs() }
        for ((path, text) in files) folder.resolve(path).apply { parentFile.mkdirs() }.writeText(text)
        return Project(folder)
    }

    /**
     * The session is built in the caller's scope, here the runBlocking scope, so its jobs share
     * the test's thread.
     */
    private fun CoroutineScope.session(project: Project) = ProjectSession(project, cacheRoot, this, texts, history)

    /** Lets the session's own jobs run until [done] holds, for at most a minute. */
    private suspend fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // delay suspends the test, which lets the session's jobs run; the final assert fails if
        // the minute ran out before done held.
        while (!done() && System.currentTimeMillis() < end) delay(20)
        assertTrue(done())
    }

    private val main = "\\documentclass{article}\n\\begin{document}\n\\input{sections/intro}\nFirst words.\n\\end{document}\n"

    @Test
    fun `opens a project, autosaves an edit, compiles it and keeps the PDF for the next session`() = runBlocking<Unit> {
        val (client, signIn) = client()
        signIn()
        val project = project(
            "main.tex" to main,
            "sections/intro.tex" to "\\section{Intro}\\label{sec:intro}\nHello.\n",
        )
        // figure.png is not one of session.files, and it must get no history versions.
        project.dir.resolve("figure.png").writeBytes(byteArrayOf(-119, 80, 78, 71, 0, 1, 2, 3))

        val session = session(project)
        // The main file is found, saved to the config and opened; the index is read with it.
        assertEquals("main.tex", session.selected)
        // Opening writes the detected main file into the project config on disk.
        assertEquals("main.tex", ProjectConfig.load(project.dir).main)
        assertEquals(listOf("main.tex", "sections/intro.tex"), session.files)
        // The index is read by a job; until lets that job run before the labels are checked.
        until { session.indexReads > 0 }
        assertEquals(listOf("sec:intro"), session.index.labels.map { it.name })
        session.keepsHistory = true

        val edited = main.replace("First words.", "First words, edited.")
        // The selection sits at the end of the text. The autosave job must write the file and
        // clear dirty with no explicit save.
        session.edit(TextFieldValue(edited, TextRange(edited.length)))
        assertTrue(session.dirty)
        until { !session.dirty }
        assertEquals(edited, project.dir.resolve("main.tex").readText())

        // A file changed outside the editor is compiled and kept as the compiled text.
        project.dir.resolve("sections/intro.tex").writeText("\\section{Intro}\\label{sec:intro}\nHello again.\n")
        session.compile(client, keep = true)
        assertTrue(session.compiling)
        until { !session.compiling }
        assertEquals(CompileResult.Status.SUCCESS, session.result?.status, session.message)
        val pdf = assertNotNull(session.pdfFile)
        // The PDF is kept in the cache under compile/ and the config's serverID, not in the
        // project folder.
        assertEquals(cacheRoot.resolve("compile/${session.config.serverID}/output.pdf"), pdf)
        // The first four bytes must be the PDF header.
        assertEquals("%PDF", pdf.readBytes().copyOfRange(0, 4).decodeToString())
        assertEquals(1, session.pdfVersion)
        session.jumpToPdf("main.tex", 4)
        assertEquals(1, assertNotNull(session.pdfJump).location.page)

        until { session.history.versions("sections/intro.tex").size == 2 }
        // The COMPILE version is the first one the list returns.
        val compiled = session.history.versions("sections/intro.tex").first()
        assertEquals(FileVersion.Origin.Device(HistoryStore.Reason.COMPILE, null), compiled.origin)
        assertEquals(emptyList(), session.history.versions("figure.png"))

        // The next session of the project shows the kept PDF and its SyncTeX before any compile.
        val next = session(project)
        // Nothing is compiled for next: its PDF path and SyncTeX come from the earlier session's
        // cache, and its editor holds the autosaved text.
        assertEquals(pdf, next.pdfFile)
        assertNotNull(next.synctex?.forward("sections/intro.tex", 1))
        assertEquals(edited, next.editor.text)
    }

    @Test
    fun `a signed-out or failing compile says why and keeps the PDF it had`() = runBlocking<Unit> {
        val (client, signIn) = client()
        val project = project("main.tex" to main, "sections/intro.tex" to "Hello.\n")
        val session = session(project)

        // No one is signed in yet, so the token lambda throws SignInRequired. The session reports
        // needsSignIn and the sign-in message, and it has no PDF.
        session.compile(client, keep = true)
        until { !session.compiling }
        assertTrue(session.needsSignIn)
        assertEquals(texts.signInToCompile, session.message)
        assertNull(session.pdfFile)

        signIn()
        session.compile(client, keep = true)
        until { !session.compiling }
        assertFalse(session.needsSignIn)
        val pdf = assertNotNull(session.pdfFile)

        // An error in the open file, compiled before the autosave ran: compile saves first.
        val broken = main.replace("First words.", "First \\undefinedmacro words, now broken.")
        session.edit(TextFieldValue(broken))
        session.compile(client, keep = true)
        until { !session.compiling }
        assertEquals(broken, project.dir.resolve("main.tex").readText())
        val result = assertNotNull(session.result)
        assertEquals(CompileResult.Status.PARTIAL, result.status)
        assertEquals(CompileIssue("main.tex", 4, "Undefined control sequence."), result.errors.single())
        assertEquals(texts.partial(1), session.message)
        assertEquals(2, session.pdfVersion)

        // With the end of the document removed there is no PDF: FAILURE keeps the previous
        // pdfFile, pdfVersion stays 2 and the file is still on disk.
        session.edit(TextFieldValue(main.replace("\\end{document}", "")))
        session.compile(client, keep = true)
        until { !session.compiling }
        assertEquals(CompileResult.Status.FAILURE, session.result?.status)
        assertEquals(texts.failure, session.message)
        assertEquals(pdf, session.pdfFile)
        assertEquals(2, session.pdfVersion)
        assertTrue(pdf.isFile)
    }
}
