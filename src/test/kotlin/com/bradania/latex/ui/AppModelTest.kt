/*
 * Exercises AppModel and the models it builds, each on an AppModelTestPlatform under a temporary
 * home and against locally started account and compile services. Projects, history, sign-in,
 * billing, update gating and citation alerts are checked through the public model calls.
 * Relaunches are simulated by building a new AppModel on the same platform, so state kept in its
 * folders, prefs and sessions is what the next model reads. The account service starts at most
 * once per test, with its settings fixed at that first start, unless a test clears account to
 * start another.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.AppUpdatePolicy
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.FolderFamilyFiles
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Plan
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileService
import com.bradania.latex.stubs.CompileTokens
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** AppModel and the models it builds, on a test platform, against the account and compile stand-ins. */
class AppModelTest {
    @TempDir lateinit var home: File

    /**
     * One CompileTokens instance is given to both the compile service and the account API.
     */
    private val signer = CompileTokens()
    /**
     * Started on first use; stop() touches it after every test, so it is started and stopped even
     * when a test never uses it.
     */
    private val compile by lazy { CompileService(File(home, "served"), signer).start() }
    private var account: AccountApi? = null

    private fun stub(settings: Map<String, String> = emptyMap()): AccountApi =
        account ?: AccountApi(listOf(compile.url), signer, settings::get).start().also { account = it }

    private fun platform(settings: Map<String, String> = emptyMap()) =
        AppModelTestPlatform(File(home, "app"), stub(settings).url)

    /**
     * checkUpdates = false keeps the model from asking for updates.
     */
    private fun model(platform: Platform) = AppModel(platform, checkUpdates = false)

    @AfterEach
    fun stop() {
        account?.stop()
        compile.stop()
    }

    @Test
    fun `a folder added shows as a project and is still there when the model is made again`() {
        val platform = platform()
        val folder = File(home, "thesis").apply { mkdirs() }
        folder.resolve("main.tex").writeText("\\documentclass{article}\\begin{document}Hi\\end{document}")

        val model = model(platform)
        model.addFolder(folder)
        // Paths are compared as canonical files, so differences in how a path is written don't
        // matter.
        assertEquals(listOf(folder.canonicalFile), model.projects.map { it.dir.canonicalFile })

        // A second model on the same platform reads the saved list back.
        val again = model(platform)
        assertEquals(listOf(folder.canonicalFile), again.projects.map { it.dir.canonicalFile })
        // A folder gone meanwhile is dropped on launch.
        folder.deleteRecursively()
        assertEquals(emptyList(), model(platform).projects)
    }

    @Test
    fun `removing a library project deletes it and its history, an opened folder is only forgotten`() {
        val platform = platform()
        val model = model(platform)
        val project = model.createSample()
        model.reload()
        // The localID from the project's config is the key its history is stored under.
        val id = assertNotNull(ProjectConfig.read(project.dir)?.localID)
        model.history.record(id, "main.tex", project.dir.resolve("main.tex").readBytes(), HistoryStore.Reason.SAVE)
        assertEquals(1, model.history.versions(id, "main.tex").size)

        model.remove(project)
        assertFalse(project.dir.exists())
        assertEquals(emptyList(), model.projects)
        // The history removal is polled, allowing it to finish after remove returns.
        eventually(5) { HistoryStore(platform.historyRoot).versions(id, "main.tex").isEmpty() }

        // A folder outside the projects root is only forgotten: its file stays, and a new model
        // doesn't list it either.
        val outside = File(home, "elsewhere").apply { mkdirs(); resolve("main.tex").writeText("x") }
        model.addFolder(outside)
        model.remove(model.projects.single())
        assertTrue(outside.resolve("main.tex").isFile)
        assertEquals(emptyList(), model.projects)
        assertEquals(emptyList(), model(platform).projects)
    }

    @Test
    fun `the sample project is created`() {
        val model = model(platform())
        val sample = model.createSample()
        // The sample is made under the platform's projects root, with main.tex as its main file.
        assertTrue(sample.dir.startsWith(model.platform.projectsRoot))
        assertTrue(sample.dir.resolve("main.tex").readText().contains("\\documentclass"))
        assertEquals("main.tex", ProjectConfig.read(sample.dir)?.main)
        model.reload()
        assertEquals(listOf(sample), model.projects)
        // The demo opens the sample there is rather than making another.
        assertEquals(sample, model.demoProject())
    }

    @Test
    fun `sign-in by code through AccountModel, and a session the server ended signs out with the notice`() = runBlocking<Unit> {
        val platform = platform()
        val stub = stub()
        val model = model(platform)
        val account = model.account
        // The address is accepted with spaces around it, and the code is then found under the
        // trimmed address.
        account.requestCode(" ana@example.org ", "en")
        val code = assertNotNull(stub.codeFor("ana@example.org"))
        // A wrong code fails with code_invalid and leaves no session.
        assertEquals("code_invalid", assertFailsWith<BradaniaApiError> { account.signIn("ana@example.org", "abc") }.code)
        assertNull(account.session)

        account.signIn("ana@example.org", " $code ")
        val session = assertNotNull(account.session)
        assertEquals("ana@example.org", session.email)
        // The entitlement belongs to the same user as the session, and a new account is on the
        // free plan.
        assertEquals(session.userId, account.entitlement?.userId)
        assertEquals(Plan.FREE, account.plan)
        // The session is kept for the next launch.
        assertEquals(session, model(platform).account.session)

        // Ended on the server: the next call clears it and raises the notice.
        BradaniaApi(platform.client, base = platform.apiBase).signOut(session)
        // The refresh finds the session ended. The error is marked sessionEnded, the session and
        // its stored copy are cleared and signedOutByServer is set. A further refresh then fails
        // with SignInRequired.
        assertTrue(assertFailsWith<BradaniaApiError> { account.refresh() }.sessionEnded)
        assertNull(account.session)
        assertTrue(account.signedOutByServer)
        assertNull(platform.sessions.load())
        assertFailsWith<SignInRequired> { account.refresh() }
    }

    @Test
    fun `after buy the plan stays free`() = runBlocking<Unit> {
        val platform = platform()
        val stub = stub()
        val model = model(platform)
        // Buying before sign-in fails with SignInRequired.
        assertFailsWith<SignInRequired> { model.billing.buy(Offer.PRO) }
        model.account.requestCode("bo@example.org", "en")
        model.account.signIn("bo@example.org", stub.codeFor("bo@example.org")!!)

        for (offer in Offer.entries) {
            // Every offer fails with store_unavailable; the trial fails too, no URL is opened and
            // nothing is left waiting.
            assertEquals("store_unavailable", assertFailsWith<BradaniaApiError> { model.billing.buy(offer) }.code)
        }
        assertFailsWith<BradaniaApiError> { model.account.startTrial(model.billing.trialPlatform) }
        assertFalse(model.billing.waiting)
        assertEquals(emptyList(), platform.opened)
        // The plan the server reports is still free, so hasPro and keepsHistory stay false.
        assertEquals(Plan.FREE, model.account.refresh().plan())
        assertFalse(model.hasPro)
        assertFalse(model.keepsHistory)
    }

    @Test
    fun `a required update blocks from the kept answer at the next launch, and a dismissed one stays away`() = runBlocking<Unit> {
        // The service reports a minimumVersion of 2.0, above the client's 1.0 from ClientInfo.
        val required = platform(mapOf("minimumVersion" to "2.0"))
        val gate = AppUpdateModel.of(required)
        // Before ask nothing is known or kept, so the gate doesn't block.
        assertFalse(gate.blocks)
        gate.ask(now = true)
        assertTrue(gate.blocks)
        // Blocks before any network call.
        account!!.stop()
        assertTrue(AppUpdateModel.of(required).blocks)
        account = null

        // A separate home, so nothing kept from the required case carries over.
        val offered = AppModelTestPlatform(File(home, "offered"), stub(mapOf("latestVersion" to "1.5")).url)
        val updates = AppUpdateModel.of(offered)
        updates.ask(now = true)
        assertFalse(updates.blocks)
        // A latestVersion of 1.5 gives a recommended notice that doesn't block.
        assertEquals(AppUpdatePolicy.Kind.RECOMMENDED, updates.notice?.kind)
        updates.dismissNotice()
        // The dismissal is kept, so a gate made afresh on the same platform shows no notice.
        assertNull(AppUpdateModel.of(offered).notice)
        // Without a check there is no gate.
        assertFalse(AppUpdateModel.of(offered, enabled = false).blocks)
    }

    @Test
    fun `a retraction of a paper a project cites shows as a citation alert until dismissed`() = runBlocking<Unit> {
        val family = File(home, "family")
        // Writes the catalogue file under family/latex, with or without a retraction notice on the
        // paper whose cite key the project cites.
        fun catalogue(notice: Boolean) = family.resolve("latex/library-zotero.json").apply { parentFile.mkdirs() }.writeText(
            """{"edition":"zotero","updatedAt":"2024-05-01T10:00:00Z","papers":[
                {"id":"C3","libraryId":"L","title":"Cold Fusion","citeKey":"fleisch1989"
                 ${if (notice) ""","notices":[{"kind":"retraction"}]""" else ""}}]}""",
        )
        catalogue(notice = false)
        val stub = stub()
        // Pro is granted up front, but it takes effect only once this account signs in below.
        stub.grant("eve@example.org", buildJsonObject { putJsonObject("pro") { put("owned", true) } })
        val platform = AppModelTestPlatform(File(home, "app"), stub.url, FolderFamilyFiles.of(family))
        val model = model(platform)
        val project = model.createSample()
        project.dir.resolve("main.tex").writeText("\\documentclass{article}\\begin{document}\\cite{fleisch1989}\\end{document}")
        model.reload()
        val alerts = model.citationAlerts

        // Free, the Bradania features are off and nothing is looked at.
        model.bradania.refresh()
        alerts.look()
        assertFalse(model.bradania.enabled)
        model.account.requestCode("eve@example.org", "en")
        model.account.signIn("eve@example.org", stub.codeFor("eve@example.org")!!)
        assertTrue(model.bradania.enabled)
        // What the catalogue says when first seen teaches silently; a later retraction alerts.
        alerts.look()
        assertEquals(emptyList(), alerts.alerts)
        // The catalogue is rewritten with the notice, and after the refresh the next look raises
        // one alert for the citing project.
        catalogue(notice = true)
        model.bradania.refresh()
        alerts.look()
        val shown = alerts.alerts.single()
        assertEquals(project, shown.project)
        assertEquals("Cold Fusion", shown.title)
        assertTrue(model.texts.describeAlert(shown).contains("Cold Fusion"))

        // The dismissal is kept, so a model made afresh on the same platform shows no alerts.
        alerts.dismiss(shown)
        assertEquals(emptyList(), alerts.alerts)
        val again = model(platform)
        again.bradania.refresh()
        again.citationAlerts.look()
        assertEquals(emptyList(), again.citationAlerts.alerts)
    }
}
