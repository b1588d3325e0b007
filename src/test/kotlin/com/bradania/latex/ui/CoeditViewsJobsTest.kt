/*
 * Drives the co-editing dialogs' handlers on two devices: an owner shares a project and a member
 * joins it through a relay server started on loopback for each test. Each Device has its own
 * AppModel, folders, in-memory secrets and a UI scope. Every model call goes through on, which
 * runs it on the Main dispatcher and waits for it. share and join carry the common path, run in
 * that order: attach and copy the link, then paste, check and join, then approve. The tests then
 * check the files, main file, presence, removal, stopping and refused invites. Steps that depend
 * on relay traffic are polled until they hold.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateOf
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.stubs.relay.CoeditRelayServer
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The co-editing dialogs' jobs, through their handlers and [Coediting] as the dialogs drive them: two
 * devices, each an [AppModel] with its own folders and secrets, against the relay stand-in on
 * loopback. Like the dialogs, every step runs on the UI thread.
 */
class CoeditViewsJobsTest {
    @TempDir lateinit var temp: File

    private lateinit var relay: CoeditRelayServer
    private val devices = mutableListOf<Device>()

    /** A platform that keeps what was copied to the clipboard. */
    private class Clipboard(inner: Platform) : Platform by inner {
        var copied: String? = null
        override fun copyText(text: String) {
            copied = text
        }
    }

    /** One device: its own home, model (dev relay and e-mail set as in Settings) and UI scope. */
    private inner class Device(val email: String) {
        /**
         * Each device's files live in a folder under temp named by its e-mail, so the two devices
         * share nothing on disk.
         */
        val platform = Clipboard(AppModelTestPlatform(File(temp, email), "https://api.example"))
        /**
         * Device is an inner class so it can read relay, which the before-each hook has started
         * before any device is made.
         */
        val model = AppModel(platform, checkUpdates = false).apply {
            settings.coeditOverride = relay.url
            settings.changeDevCoeditEmail(email)
        }
        /**
         * Cancelled after the test, once its device's coediting has been sent to the background.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

        /** The project screen's session of [project]. */
        fun session(project: Project) = on {
            // The cache folder is per project id inside the device's cache root.
            ProjectSession(project, File(model.platform.cacheRoot, project.id), scope, model.texts, model.history)
        }
    }

    @BeforeEach
    fun startRelay() {
        relay = CoeditRelayServer().start()
    }

    @AfterEach
    fun stop() {
        // runCatching lets every device be cleaned up even if one fails; the relay closes only
        // after all of them.
        for (d in devices) {
            runCatching { on { d.model.coediting.background() } }
            d.scope.cancel()
        }
        relay.close()
    }

    private fun device(email: String) = Device(email).also { devices += it }

    /**
     * Runs block on the Main dispatcher and holds the test thread until it returns, keeping each
     * model call on the UI thread.
     */
    private fun <T> on(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.Main, block)

    /** Polls [check] on the UI thread until it holds, failing after ten seconds. */
    private fun eventually(what: String, check: () -> Boolean) = runBlocking {
        runCatching {
            // The check runs on the UI thread every 20 ms, and a timeout becomes an AssertionError
            // that names what was awaited.
            withTimeout(10_000) { while (!on { check() }) delay(20) }
        }.onFailure { throw AssertionError("timed out waiting: $what", it) }
    }

    /** The owner starts editing together from its project's dialog and copies the invite link. */
    private fun share(owner: Device): Pair<ProjectSession, String> {
        // The sample is made on the UI thread, and the project screen's session is built for it.
        val session = owner.session(on { owner.model.createSample() })
        // Save and attach gives the session its coedit project; the link is copied only once the
        // owner is Synced.
        on { coeditDialogSaveAndAttach(session, owner.model.coediting, owner.scope) }
        val project = assertNotNull(session.coedit)
        eventually("the owner is online") { project.status.value == CoeditProject.Status.Synced }
        on { copyInviteLink(owner.model, project) }
        // The link is whatever copyInviteLink put on the clipboard.
        return session to assertNotNull(owner.platform.copied)
    }

    /** The member pastes the link, checks it, asks to join and opens the project; the owner approves. */
    private fun join(owner: ProjectSession, member: Device, link: String): Project {
        val found = mutableStateOf<Pair<CoeditInvite, CoeditInviteMeta>?>(null)
        // The link is pasted with a leading space and a trailing newline, as a paste may carry,
        // and the check still finds the invite and its details.
        on { coeditJoinCheck(member.model.coediting, mutableStateOf(" $link\n"), found) }
        val (invite, meta) = assertNotNull(found.value)
        assertEquals(owner.project.name, meta.name)
        var dismissed = false
        var opened: Project? = null
        // The callbacks record that the dialog was dismissed and which project was opened.
        on { coeditJoinAndClose(member.model.coediting, invite, meta, member.model, { dismissed = true }, { opened = it }) }
        val joined = assertNotNull(opened)
        assertTrue(dismissed)
        assertTrue(joined.dir.canonicalFile in member.model.projects.map { it.dir.canonicalFile })

        val shared = owner.coedit!!
        // The join request reaches the owner through the relay; exactly one is expected, from the
        // member's address, and the owner approves it.
        eventually("the request reaches the owner") { shared.requests.isNotEmpty() }
        val request = on { shared.requests }.single()
        assertEquals(member.email, request.email)
        on { approveRequest(shared, request) }
        return joined
    }

    @Test
    fun `a shared project's link lets a second device join and, once approved, receive the files`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        val (session, link) = share(owner)
        assertTrue(link.startsWith(CoeditInvite.WEB_PREFIX))
        val joined = join(session, member, link)

        val ownerDir = session.project.dir
        // Paths of the owner's .tex files, relative to the project folder, are collected; the
        // member's copy must hold each one with the same text.
        val files = ownerDir.walkTopDown().filter { it.isFile && it.name.endsWith(".tex") }.map { it.relativeTo(ownerDir).path }.toList()
        assertTrue(files.isNotEmpty())
        eventually("the files arrive") {
            files.all { joined.dir.resolve(it).takeIf(File::isFile)?.readText() == ownerDir.resolve(it).readText() }
        }
        val mine = assertNotNull(on { member.model.coediting.project(joined.dir) })
        eventually("the member is synced") { mine.status.value == CoeditProject.Status.Synced }
    }

    @Test
    fun `once approved, the member's copy has the owner's main file`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        val (session, link) = share(owner)
        // The owner's sample has main.tex as its main file; after attaching, the member's session
        // takes it over and writes it into its project config.
        assertEquals("main.tex", session.main)
        val joined = join(session, member, link)
        val mine = member.session(joined)
        on { mine.attach(member.model.coediting.project(joined.dir), member.scope) }
        eventually("the member's copy takes the owner's main file") { mine.main == "main.tex" }
        assertEquals("main.tex", ProjectConfig.read(joined.dir)?.main)
    }

    @Test
    fun `the owner's members list shows the file and line the member is on, and follows a move`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        val (session, link) = share(owner)
        val joined = join(session, member, link)
        val mine = member.session(joined)
        on { mine.attach(member.model.coediting.project(joined.dir), member.scope) }
        eventually("the member is synced") { mine.coedit!!.status.value == CoeditProject.Status.Synced }
        val shared = session.coedit!!
        val t = owner.model.texts

        /** The member's place in the owner's members list, once the member has told where it is. */
        fun seen(file: String, line: Int) = eventually("the owner sees $file") {
            // The member announces its place on each poll, and the owner's view must show online,
            // the file wrapped by ltr and the line number.
            mine.present()
            val them = shared.relayState.value!!.members.single { it.account != shared.relayState.value!!.owner }
            coeditMemberWhere(t, them, shared.presence.value) == listOf(t.coeditOnline, ltr(file), t.lineN(line))
        }
        on { mine.open("main.tex") }
        seen("main.tex", 1)
        on { mine.open("sections/method.tex") }
        seen("sections/method.tex", 1)
    }

    @Test
    fun `a removed member is told, and stopping sharing detaches the session and ends the project`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        val (session, link) = share(owner)
        val joined = join(session, member, link)
        val shared = session.coedit!!
        val mine = assertNotNull(on { member.model.coediting.project(joined.dir) })
        eventually("the member is synced") { mine.status.value == CoeditProject.Status.Synced }

        // The member is the single listed account that isn't the owner.
        val account = on { shared.relayState.value!!.members.single { it.account != shared.relayState.value!!.owner }.account }
        on { coeditDialogRemoveMember(shared, account) }
        // The removed member's project ends as REMOVED, and the owner's member list no longer has
        // that account.
        eventually("the member is told") { mine.status.value == CoeditProject.Status.Ended(CoeditProject.Ending.REMOVED) }
        assertTrue(on { shared.relayState.value!!.members.none { it.account == account } })

        // Leaving detaches the session, ends the owner's project as DELETED and leaves the folder
        // no longer shared.
        on { coeditDialogLeaveAndDetachDialog(shared, session, owner.scope) }
        assertNull(session.coedit)
        assertEquals(CoeditProject.Status.Ended(CoeditProject.Ending.DELETED), shared.status.value)
        assertFalse(on { owner.model.coediting.isShared(session.project.dir) })
    }

    @Test
    fun `a pasted text that is no link, or a revoked invite, is refused in words and finds nothing`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        val (session, link) = share(owner)
        val t = member.model.texts

        /** Checks [text] as the join dialog does and gives the problem it shows. */
        fun check(text: String): String {
            // act runs the check as the dialog does, with busy set while it runs and problem
            // taking the shown message; plans must stay false here.
            val busy = mutableStateOf(false)
            val problem = mutableStateOf("")
            val plans = mutableStateOf(false)
            val found = mutableStateOf<Pair<CoeditInvite, CoeditInviteMeta>?>(null)
            val act = coeditDialogActRef(member.scope, busy, problem, t, plans)
            on { act { coeditJoinCheck(member.model.coediting, mutableStateOf(text), found) } }
            eventually("the check ends") { !busy.value }
            assertNull(found.value)
            assertFalse(plans.value)
            return problem.value
        }

        // A URL that isn't an invite is refused with coeditNotInvite.
        assertEquals(t.coeditNotInvite, check("https://example.com/not-an-invite"))
        val shared = session.coedit!!
        // The single invite is revoked, after which the original link is refused with
        // coeditInviteGone.
        val invite = on { shared.relayState.value!!.invites.single() }
        on { sharedProjectRevoke(shared, invite) }
        assertEquals(t.coeditInviteGone, check(link))
    }
}
