/*
 * Drives the AI fix, explain, diagnose and polish jobs end to end, the way the fix cards, panel
 * and settings call them. Each test signs an AppModel in against locally started account and
 * compile services, then points the own-key settings at a loopback OpenAI-compatible service.
 * Every started server adds its stop action to a shared list, and the after-each hook runs that
 * list. The jobs finish asynchronously, so tests poll with until. Later steps read the phase, note
 * and editor text that earlier steps left, so the order within a test matters. The service's
 * completion counter shows which steps actually sent a request.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.CompileResult
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.Project
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileService
import com.bradania.latex.stubs.CompileTokens
import com.bradania.latex.stubs.ai.OwnKeyAIStandIn
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The AI jobs as the fix cards, the AI panel and the AI settings drive AIModel and AIFixModel:
 * against the own-key AI stand-in on loopback, with compiles through the compile and account
 * stand-ins.
 */
class AIJobsTest {
    /**
     * JUnit gives each test a fresh folder; the app's data, the served files and the paper all go
     * under it, so tests don't see each other's files.
     */
    @TempDir lateinit var home: File

    /**
     * Stop actions of every server started during a test, run in the order they were added.
     */
    private val stops = mutableListOf<() -> Unit>()
    /**
     * The same CompileTokens instance is handed to both the compile service and the account API
     * that app starts.
     */
    private val signer = CompileTokens()
    /**
     * Started lazily on first use, and its stop is registered at that moment, so it is stopped
     * after whichever test started it.
     */
    private val ai by lazy { OwnKeyAIStandIn().start().also { stops += it::stop } }
    /**
     * Kept so a test can grant a plan after app has already signed in, as the free-plan test does.
     */
    private lateinit var accounts: AccountApi

    @AfterEach
    fun stop() = stops.forEach { it() }

    /** An app signed in as an account with [pro], on the account and compile stand-ins. */
    private suspend fun app(pro: Boolean = true): AppModel {
        // The compile service serves from its own folder under home; its URL is what the account
        // API below is given.
        val compile = CompileService(File(home, "served"), signer).start()
        val account = AccountApi(listOf(compile.url), signer).start().also { accounts = it }
        // Both are stopped together after the test, the account API first.
        stops += { account.stop(); compile.stop() }
        // Granting before sign-in means the account is pro from its first session; with pro =
        // false it signs in on the free plan.
        if (pro) account.grant("ada@example.org", buildJsonObject { putJsonObject("pro") { put("owned", true) } })
        // checkUpdates = false keeps the model from asking for updates while the test runs.
        val model = AppModel(AppModelTestPlatform(File(home, "app"), account.url), checkUpdates = false)
        model.account.requestCode("ada@example.org", "en")
        // The code is read back from the account service; the !! fails the test if none was issued
        // for that address.
        model.account.signIn("ada@example.org", account.codeFor("ada@example.org")!!)
        return model
    }

    /** The own key set up as the settings do it: the OpenAI-compatible provider at the stand-in. */
    private fun ownKey(model: AppModel, consent: Boolean = true): OwnKeyEndpoint {
        val settings = model.ai.settings
        // The provider is chosen first, and the URL and model are then stored against that same
        // CUSTOM provider.
        settings.providerId = OwnKeyProvider.CUSTOM.id
        // The base URL ends in /v1, the path an OpenAI-compatible client builds its calls on.
        settings.setTypedUrl("${ai.url}/v1", OwnKeyProvider.CUSTOM)
        settings.setModel("standin-fixer", OwnKeyProvider.CUSTOM)
        settings.engine = AIEngine.OWN_KEY
        // getConfiguredEndpoint has to find a complete endpoint in the settings just made;
        // assertNotNull fails the test if it can't.
        val endpoint = assertNotNull(model.ai.router.getConfiguredEndpoint())
        // Without recorded consent the ask is held back as NEEDS_SETUP, which the free-plan test
        // checks by passing consent = false.
        if (consent) model.ai.router.recordConsent(endpoint)
        model.ai.changed()
        return endpoint
    }

    private fun project(main: String): Project {
        // The paper always lives in home/paper, so a second call in one test would overwrite its
        // main.tex.
        val folder = File(home, "paper").apply { mkdirs() }
        folder.resolve("main.tex").writeText(main)
        return Project(folder)
    }

    /**
     * The session gets the test's own coroutine scope plus the app's cache root, texts and
     * history, so its compiles and the AI jobs share one scope.
     */
    private fun CoroutineScope.session(model: AppModel, project: Project) =
        ProjectSession(project, model.platform.cacheRoot, this, model.texts, model.history)

    /** Lets the jobs run until [done] holds, for at most a minute. */
    private suspend fun until(done: () -> Boolean) {
        // The deadline is sixty seconds in milliseconds from now.
        val end = System.currentTimeMillis() + 60_000
        // delay rather than Thread.sleep, so runBlocking's event loop can run the launched jobs
        // between checks; the closing assertion fails if the deadline passed first.
        while (!done() && System.currentTimeMillis() < end) delay(20)
        assertTrue(done())
    }

    private val paper = "\\documentclass{article}\n\\begin{document}\nHello \\textbff{world}.\n\\end{document}\n"

    @Test
    fun `asks for a fix of a compile problem, applies it to the source, compiles clean and undoes it`() = runBlocking<Unit> {
        val model = app()
        ownKey(model)
        val t = model.texts
        val session = session(model, project(paper))
        session.compile(model.client(), keep = true)
        until { !session.compiling }
        // single() fails unless the compile reported exactly one error.
        val issue = assertNotNull(session.result).errors.single()
        assertEquals(CompileIssue("main.tex", 3, "Undefined control sequence."), issue)

        val fixes = AIFixModel(model.ai, session, this)
        // Ready is expected because the account is pro and consent was recorded; the route it
        // carries is what ask sends through.
        val route = assertIs<AIRouting.Ready>(model.ai.router.route(AITask.FIX)).route
        fixes.ask(issue, route, t)
        val entry = assertNotNull(fixes.entries[issue])
        // Right after ask returns the entry is still Asking, because the request runs as a job on
        // this scope.
        assertEquals(AIFixModel.Phase.Asking, entry.phase)
        // The card's via text joins the provider's name and the model with a middle dot.
        assertEquals("OpenAI-compatible · standin-fixer", entry.via)
        // What was sent: the error, the numbered lines and TeX's log about it.
        assertTrue(entry.sent.startsWith("Error: Undefined control sequence.\nWhere: main.tex, line 3"), entry.sent)
        // Each source line is sent as its number, a tab and the text, and the log excerpt carries
        // TeX's l.3 context line.
        assertTrue("3\tHello \\textbff{world}." in entry.sent && "l.3 Hello \\textbff" in entry.sent, entry.sent)
        until { entry.phase != AIFixModel.Phase.Asking }
        val suggestion = assertIs<AIFixModel.Phase.Answered>(entry.phase).suggestion
        // The patch replaces the line with the corrected one; no packages are involved here.
        assertEquals(listOf("Hello \\textbf{world}."), suggestion.patch?.replacement)

        // Apply and compile: the open file takes the fix and compiles without the error.
        assertTrue(fixes.apply(issue, t))
        assertIs<AIFixModel.Phase.Applied>(entry.phase)
        assertEquals(paper.replace("textbff", "textbf"), session.editor.text)
        assertEquals(3, session.cursorLine)
        session.compile(model.client(), keep = true)
        until { !session.compiling }
        // The session's message is the failure text, so a failed compile says why.
        assertEquals(CompileResult.Status.SUCCESS, session.result?.status, session.message)

        // Undo restores the text and returns the entry to Answered with the same suggestion, so it
        // can be applied again without another request.
        fixes.undo(issue, t)
        assertEquals(paper, session.editor.text)
        assertEquals(suggestion, assertIs<AIFixModel.Phase.Answered>(entry.phase).suggestion)
        // Ask, apply, compile and undo together sent exactly one completion, so apply and undo
        // work on the text alone.
        assertEquals(1, ai.completions.get())

        // cancel removes the entry altogether rather than resetting its phase.
        fixes.cancel(issue)
        assertNull(fixes.entries[issue])
    }

    @Test
    fun `a missing package goes into the preamble, and a fix or undo the files no longer fit is refused with a note`() = runBlocking<Unit> {
        val model = app()
        ownKey(model)
        val t = model.texts
        val main = "\\documentclass{article}\n\\usepackage{amsmath}\n\\begin{document}\n\\includegraphics{cat}\nHello \\textbff{world}.\n\\end{document}\n"
        val session = session(model, project(main))
        // No compile runs here: the issues are built by hand from file, line and message, and the
        // fix model works from them and the current editor text.
        val fixes = AIFixModel(model.ai, session, this)
        val route = assertIs<AIRouting.Ready>(model.ai.router.route(AITask.FIX)).route

        val graphics = CompileIssue("main.tex", 4, "Undefined control sequence.")
        fixes.ask(graphics, route, t)
        until { fixes.entries[graphics]?.phase !is AIFixModel.Phase.Asking }
        assertEquals(listOf("graphicx"), assertIs<AIFixModel.Phase.Answered>(fixes.entries[graphics]?.phase).suggestion.packages)
        assertTrue(fixes.apply(graphics, t))
        val withPackage = main.replace("\\usepackage{amsmath}", "\\usepackage{amsmath}\n\\usepackage{graphicx}")
        assertEquals(withPackage, session.editor.text)

        // The misspelling is fixed on its line, which moved down by the package's line.
        val typo = CompileIssue("main.tex", 6, "Undefined control sequence.")
        fixes.ask(typo, route, t)
        until { fixes.entries[typo]?.phase !is AIFixModel.Phase.Asking }
        // Editing the target line after the answer arrived makes the suggestion no longer fit.
        // apply then returns false and sets the aiChanged note, and the entry stays Answered.
        session.edit(TextFieldValue(session.editor.text.replace("Hello \\textbff{world}.", "Hello \\textbff{there}.")))
        assertFalse(fixes.apply(typo, t))
        assertEquals(t.aiChanged, fixes.entries[typo]?.note)
        assertIs<AIFixModel.Phase.Answered>(fixes.entries[typo]?.phase)

        // The package's undo finds its line after the lines moved; once the line is gone, it can't.
        session.edit(TextFieldValue("% draft\n" + session.editor.text))
        fixes.undo(graphics, t)
        assertEquals("% draft\n" + main.replace("world", "there"), session.editor.text)
        assertTrue(fixes.apply(graphics, t))
        // Once the package line is removed by hand, undo has nothing to take out: it sets the
        // aiUndoChanged note and the entry stays Applied.
        session.edit(TextFieldValue(session.editor.text.replace("\n\\usepackage{graphicx}", "")))
        fixes.undo(graphics, t)
        assertEquals(t.aiUndoChanged, fixes.entries[graphics]?.note)
        assertIs<AIFixModel.Phase.Applied>(fixes.entries[graphics]?.phase)
    }

    @Test
    fun `the own-key settings test the connection and list the models, and a wrong key is told`() = runBlocking<Unit> {
        val model = app()
        val t = model.texts
        val endpoint = ownKey(model)
        val status = mutableStateOf("")
        // On success checkAIConnection writes the aiConnected text into status.
        model.ai.checkAIConnection(t, status, endpoint)
        assertEquals(t.aiConnected, status.value)
        val listed = mutableStateOf(emptyList<String>())
        model.ai.loadModelList(endpoint, listed)
        // The models come back in the order the service lists them.
        assertEquals(listOf("standin-fixer", "standin-tidy"), listed.value)

        // A second service that accepts only sk-right; the endpoint is copied with that service's
        // URL and a wrong key.
        val locked = OwnKeyAIStandIn(key = "sk-right").start().also { stops += it::stop }
        val wrong = endpoint.copy(baseUrl = "${locked.url}/v1", key = "sk-wrong")
        // With a wrong key the check throws OwnKeyClient.Failure, and message maps that failure to
        // the unauthorized text.
        val failure = assertFailsWith<OwnKeyClient.Failure> { model.ai.checkAIConnection(t, status, wrong) }
        assertEquals(t.aiErrorUnauthorized, model.ai.message(t, failure))
        // The same endpoint with the right key connects, so the failure came from the key alone.
        model.ai.checkAIConnection(t, status, wrong.copy(key = "sk-right"))
        assertEquals(t.aiConnected, status.value)
    }

    @Test
    fun `a free plan is sent to the plans, and without consent to the endpoint nothing is sent`() = runBlocking<Unit> {
        val model = app(pro = false)
        val endpoint = ownKey(model, consent = false)
        val t = model.texts
        val fixes = AIFixModel(model.ai, session(model, project(paper)), this)
        val issue = CompileIssue("main.tex", 3, "Undefined control sequence.")
        val blocked = mutableStateOf<AIBlocked?>(null)
        var plans = 0
        // The fix card's Ask, as it is clicked.
        val ask = { aiFixAskClick(model, { plans++ }, model.ai, fixes, issue, t, blocked) }

        // On the free plan the click opens the plans once, leaves blocked null and starts no
        // entry.
        ask()
        assertEquals(1, plans)
        assertNull(blocked.value)
        assertTrue(fixes.entries.isEmpty())

        // After the grant and refresh the account is pro, but the endpoint still lacks consent, so
        // the click sets NEEDS_SETUP and still asks nothing.
        accounts.grant("ada@example.org", buildJsonObject { putJsonObject("pro") { put("owned", true) } })
        model.account.refresh()
        ask()
        assertEquals(AIBlocked.NEEDS_SETUP, blocked.value)
        assertTrue(fixes.entries.isEmpty())
        // The panel asks for nothing either, and says to set up first.
        val context = AIContextValues({ paper }, { "" }, model) {}
        val explain = AIExplainViewModel(model.ai, appLLM)
        explain.run(context)
        assertEquals(t.aiNeedsSetup, explain.error)
        assertFalse(explain.working)
        // Neither the card nor the panel sent a request.
        assertEquals(0, ai.completions.get())

        // "Use" in the own-key settings records consent for the host; then the ask goes out.
        val status = mutableStateOf("")
        // useClick gets the provider, the URL and model as the settings fields hold them, an empty
        // third field and the status to report into.
        useClick(
            OwnKeyProvider.CUSTOM, model.ai, t, model.ai.settings, mutableStateOf("${ai.url}/v1"),
            mutableStateOf("standin-fixer"), mutableStateOf(""), status,
        )
        // hasConsent holds for the endpoint ownKey built, since useClick was given the same URL
        // and model.
        assertTrue(model.ai.router.hasConsent(endpoint))
        ask()
        assertNull(blocked.value)
        until { fixes.entries[issue]?.phase is AIFixModel.Phase.Answered }
        explain.run(context)
        until { !explain.working }
        assertTrue(explain.advice.startsWith("This is a LaTeX document of the article class."), explain.advice)
        // One completion for the fix and one for the explanation.
        assertEquals(2, ai.completions.get())

        // Revoked, the next ask is blocked again.
        model.ai.settings.revokeConsent(endpoint.host)
        // The answered entry is cancelled so the next ask starts from no entry; the counter
        // staying at 2 shows nothing was sent.
        fixes.cancel(issue)
        ask()
        assertEquals(AIBlocked.NEEDS_SETUP, blocked.value)
        assertEquals(2, ai.completions.get())
    }

    @Test
    fun `the AI panel explains the last error and applies its fix, and polishes the source`() = runBlocking<Unit> {
        val model = app()
        ownKey(model)
        val session = session(model, project(paper))
        session.compile(model.client(), keep = true)
        until { !session.compiling }
        // The panel works on the open file and puts changed text back into it.
        val context = AIContextValues({ session.editor.text }, { session.compileLog.orEmpty() }, model) { text ->
            session.change("main.tex") { text }
        }
        val diagnose = AIDiagnoseViewModel(model.ai, appLLM)
        diagnose.run(context)
        until { !diagnose.working }
        // The view model's error is the failure text, so a failed diagnose shows why.
        val advice = assertNotNull(diagnose.advice, diagnose.error)
        assertEquals("Hello \\textbf{world}.", advice.fix)
        // apply writes the advised fix into the open file through the context's write-back.
        diagnose.apply(context)
        assertEquals(paper.replace("textbff", "textbf"), session.editor.text)

        // A doubled space and a repeated word are added for the polish to tidy.
        session.edit(TextFieldValue(session.editor.text.replace("Hello", "Hello  the the")))
        val polish = AIPolishViewModel(model.ai, appLLM)
        polish.run(context)
        until { !polish.working }
        // The polished text is only previewed; accept writes it into the file and clears the
        // preview.
        assertTrue("Hello the \\textbf{world}." in polish.preview, polish.preview)
        polish.accept(context)
        assertEquals(paper.replace("Hello \\textbff", "Hello the \\textbf"), session.editor.text)
        assertEquals("", polish.preview)
    }
}
