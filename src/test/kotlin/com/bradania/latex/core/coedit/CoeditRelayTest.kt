/*
 * Drives two or three devices through real sharing round trips against a CoeditRelayServer on
 * loopback, started before each test and closed after it. Each Device bundles its own folder,
 * in-memory secrets, relay client and single-thread dispatcher, and every project call goes
 * through Device.on so it runs on that thread. share starts the owner's project, connects it and
 * returns an invite link; join describes the invite, joins, connects and waits for the owner's
 * approval. Delivery over the relay is asynchronous, so tests poll with eventually, and stop
 * disconnects and shuts down every device made through device.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.SecretStore
import com.bradania.latex.stubs.relay.CoeditRelayServer
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Two devices co-editing through [CoeditProject] and [RelayClient] against the relay stand-in on loopback. */
class CoeditRelayTest {
    /**
     * JUnit fills this with a fresh directory per test; each Device makes its home under it, named
     * by its email, so devices never share files.
     */
    @TempDir
    lateinit var temp: Path

    /**
     * Started anew by startRelay, and a Device reads relay.url when constructed, so devices can
     * only be made after startRelay has run.
     */
    private lateinit var relay: CoeditRelayServer
    /**
     * Only devices made through device are recorded here, and only these are torn down by stop.
     */
    private val devices = mutableListOf<Device>()

    /** One device: its own folder, store, secrets, relay client and single thread (as the UI's). */
    private inner class Device(val email: String) {
        val account = "dev:$email"
        val home = File(temp.toFile(), email).apply { mkdirs() }
        val folder = File(home, "paper").apply { mkdirs() }
        val root = File(home, "coedit")
        // Every call through on runs on this one thread, so a device's project work is serialized;
        // stop ends it with shutdownNow.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val dispatcher = executor.asCoroutineDispatcher()
        // The SupervisorJob keeps one failed child coroutine from cancelling the rest of the
        // scope; the scope is handed to the project and cancelled in stop.
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        // Secrets live only in this device's MemorySecrets, so nothing outlasts the test.
        val secrets = SecretCoeditSecrets(MemorySecrets())
        val tickets = DevCoeditTickets(relay.url, account, email)
        val client = RelayClient(relay.url, tickets)
        // Fetched once at construction, blocking the test thread until the keys arrive.
        val keys = runBlocking { tickets.keys() }
        // Assigned by share for the owner and by join or the test for others; reading it earlier
        // throws UninitializedPropertyAccessException, which stop's runCatching absorbs.
        lateinit var project: CoeditProject

        // Blocks the caller until block has finished on the device thread and returns its result,
        // so test steps happen in the order written.
        fun <T> on(block: suspend CoroutineScope.() -> T): T = runBlocking { withContext(dispatcher, block) }

        /** Writes the file the way the editor saves it, then tells the project. */
        fun edit(path: String, text: String) = on {
            // The file is written before project.saved is called, so the project sees the new text
            // on disk as well as in the call.
            File(folder, path).writeText(text)
            project.saved(path, text)
        }

        // Gives null for an absent file instead of throwing, so checks can compare against
        // expected text directly.
        fun text(path: String): String? = File(folder, path).takeIf { it.exists() }?.readText()
    }

    private class MemorySecrets : SecretStore {
        /**
         * get returns null for a name never put or already removed.
         */
        private val values = java.util.concurrent.ConcurrentHashMap<String, String>()
        override fun get(name: String): String? = values[name]
        override fun put(name: String, value: String) { values[name] = value }
        override fun remove(name: String) { values.remove(name) }
    }

    @BeforeEach
    fun startRelay() {
        relay = CoeditRelayServer().start()
    }

    @AfterEach
    fun stop() {
        for (d in devices) {
            // runCatching lets a device whose project was never assigned, or whose disconnect
            // fails, still have its scope cancelled and executor stopped.
            runCatching { d.on { d.project.disconnect() } }
            d.scope.cancel()
            // shutdownNow interrupts any task still running on the device thread rather than
            // waiting for it.
            d.executor.shutdownNow()
        }
        // The relay closes only after every recorded device has been stopped.
        relay.close()
    }

    private fun device(email: String) = Device(email).also { devices += it }

    /** Polls [check] until it holds, failing after ten seconds. */
    private fun eventually(what: String, check: () -> Boolean) = runBlocking {
        // withTimeout throws after 10_000 ms; runCatching catches that, or anything check throws,
        // and rethrows it as an AssertionError naming what was awaited.
        runCatching {
            // check is re-run every 20 ms, so it gets roughly 500 tries before the timeout.
            withTimeout(10_000) { while (!check()) delay(20) }
        }.onFailure { throw AssertionError("timed out waiting: $what", it) }
    }

    /**
     * 3000 bytes of a repeating pattern (index times 7, modulo 256), compared byte for byte with
     * contentEquals on arrival.
     */
    private val figure = ByteArray(3000) { (it * 7 % 256).toByte() }
    /**
     * Hello. and Bye. sit on separate lines, so two devices can each edit one line and expect both
     * edits in the merge.
     */
    private val paper = "\\documentclass{article}\n\\begin{document}\nHello.\n\nBye.\n\\end{document}\n"

    /** The owner shares its folder and makes an invite link. */
    private fun share(owner: Device): String {
        // Both files exist before start, so the shared project begins with a text file and a
        // binary one.
        File(owner.folder, "main.tex").writeText(paper)
        File(owner.folder, "figure.png").writeBytes(figure)
        owner.project = owner.on {
            CoeditProject.start(owner.folder, "paper", "Paper", owner.account, owner.email, owner.root,
                owner.secrets, owner.client, owner.keys, owner.scope)
        }
        // The owner must be Synced before invite is called, so it is online to hear join requests.
        owner.on { owner.project.connect() }
        // Online, the owner hears of join requests as they come.
        eventually("the owner is online") { owner.project.status.value == CoeditProject.Status.Synced }
        val invite = owner.on { owner.project.invite() }
        // link turns the invite into a web link; !! fails the test if it gives null.
        return owner.on { owner.project.link(invite.invite) }!!
    }

    /** The second device joins by the link and the owner approves it. */
    private fun join(owner: Device, member: Device, link: String) {
        // parse gives null for a link it cannot read; !! makes that a test failure.
        val invite = CoeditInvite.parse(link)!!
        // describe reads the project's metadata through the member's own client before joining;
        // the name must be the "Paper" the owner gave.
        val meta = member.on { CoeditProject.describe(invite, member.client) }
        assertEquals("Paper", meta.name)
        member.project = member.on {
            CoeditProject.join(invite, meta, member.folder, "paper", member.account, member.email,
                member.tickets.ticket(false)!!, member.root, member.secrets, member.client, member.keys, member.scope)
        }
        member.on { member.project.connect() }
        // Checked at once, without polling: connect has finished on the member's thread, and the
        // member waits for approval.
        assertEquals(CoeditProject.Status.Waiting, member.project.status.value)
        eventually("the join request reaches the owner") { owner.on { owner.project.requests }.isNotEmpty() }
        val request = owner.on { owner.project.requests }.single()
        assertEquals(member.email, request.email)
        // The owner sees the request under the member's email and marked verified before approving
        // it.
        assertTrue(request.verified)
        owner.on { owner.project.approve(request) }
        eventually("the member is synced") { member.project.status.value == CoeditProject.Status.Synced }
    }

    @Test
    fun `an invited device joins, is approved and receives the files`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        val link = share(owner)
        assertTrue(link.startsWith(CoeditInvite.WEB_PREFIX))
        join(owner, member, link)
        eventually("the files arrive") {
            // The figure must arrive byte for byte, not just as a file of the same name.
            member.text("main.tex") == paper && File(member.folder, "figure.png").takeIf { it.exists() }?.readBytes()?.contentEquals(figure) == true
        }
        assertEquals(CoeditState.Role.MEMBER, member.project.state.role)
        // The member's people map must hold exactly the two emails once the owner's names have
        // reached it.
        eventually("the owner names the member") { member.on { member.project.people }.values.toSet() == setOf(owner.email, member.email) }
    }

    @Test
    fun `edits made apart arrive merged on both sides`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        join(owner, member, share(owner))
        // Both sides start from the same paper before the member goes offline, so the later merge
        // has one common base.
        eventually("the member has the paper") { member.text("main.tex") == paper }
        // The member edits offline while the owner edits another line.
        member.on { member.project.disconnect() }
        // Made while disconnected, so the edit can only reach the owner after the reconnect.
        member.edit("main.tex", paper.replace("Bye.", "Bye, says the member."))
        owner.edit("main.tex", paper.replace("Hello.", "Hello from the owner."))
        member.on { member.project.connect() }
        // The expected merge carries both replacements, each on its own line.
        val merged = paper.replace("Hello.", "Hello from the owner.").replace("Bye.", "Bye, says the member.")
        eventually("both sides hold the merge") { owner.text("main.tex") == merged && member.text("main.tex") == merged }
        eventually("both outboxes are empty") {
            owner.project.status.value == CoeditProject.Status.Synced && member.project.status.value == CoeditProject.Status.Synced
        }
    }

    @Test
    fun `presence reaches the other side`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        join(owner, member, share(owner))
        member.on { member.project.present("main.tex", 3) }
        eventually("the owner sees the member") {
            // Presence is keyed by the member's device id and carries its email, file and the
            // value 3 passed to present.
            owner.project.presence.value[member.project.state.device] == CoeditPresence(member.email, "main.tex", 3)
        }
        member.on { member.project.disconnect() }
        // Disconnecting must clear the member from the owner's presence map, not just leave it
        // stale.
        eventually("the member has left") { owner.project.presence.value.isEmpty() }
    }

    @Test
    fun `a removed member receives no more`() {
        val owner = device("owner@example.com")
        val member = device("member@example.com")
        join(owner, member, share(owner))
        eventually("the member has the paper") { member.text("main.tex") == paper }
        owner.on { owner.project.remove(member.account) }
        eventually("the member is told") {
            // The removed member's project ends with the REMOVED ending.
            member.project.status.value == CoeditProject.Status.Ended(CoeditProject.Ending.REMOVED)
        }
        // The owner rotated the keys away from the removed member.
        eventually("the keys are rotated") { owner.project.relayState.value?.epoch == 2 }
        // Rotation raises the epoch to 2 and the member list no longer holds the removed account.
        assertTrue(owner.project.relayState.value!!.members.none { it.account == member.account })
        owner.edit("main.tex", paper.replace("Hello.", "Hello, just us now."))
        eventually("the owner's edit is stored") { owner.project.status.value == CoeditProject.Status.Synced }
        // The owner's later edit never reaches the removed member's file.
        assertEquals(paper, member.text("main.tex"))
        // One past the owner's latest seq: a frame the removed member never got, which the relay
        // refuses as RelayError(403, "not_member").
        val seq = owner.project.relayState.value!!.seq + 1
        val refused = assertFailsWith<RelayError> { member.on { member.client.frame(member.project.state.project, seq) } }
        assertEquals(RelayError(403, "not_member"), refused)
    }

    @Test
    fun `a pending device learns nothing, and a declined or deleted project ends`() {
        val owner = device("owner@example.com")
        val joiner = device("joiner@example.com")
        val member = device("member@example.com")
        val link = share(owner)
        join(owner, member, link)
        val invite = CoeditInvite.parse(link)!!
        val meta = joiner.on { CoeditProject.describe(invite, joiner.client) }
        joiner.project = joiner.on {
            CoeditProject.join(invite, meta, joiner.folder, "paper", joiner.account, joiner.email,
                joiner.tickets.ticket(false)!!, joiner.root, joiner.secrets, joiner.client, joiner.keys, joiner.scope)
        }
        joiner.on { joiner.project.connect() }
        // Pending: its state carries no envelope, and the project's bytes stay closed to it.
        val pending = joiner.on { joiner.client.state(invite.project, joiner.project.state.device) }
        // A pending device gets the role "pending" and no envelope in its state.
        assertEquals("pending", pending.you.role)
        assertNull(pending.envelope)
        // Reading the checkpoint fails with a RelayError while pending.
        assertFailsWith<RelayError> { joiner.on { joiner.client.checkpoint(invite.project) } }
        eventually("the request reaches the owner") { owner.on { owner.project.requests }.isNotEmpty() }
        owner.on { owner.project.decline(owner.project.requests.single()) }
        eventually("the declined device ends") {
            joiner.project.status.value == CoeditProject.Status.Ended(CoeditProject.Ending.REMOVED)
        }
        // A declined device has written nothing into its folder.
        assertTrue(CoeditFolder.scan(joiner.folder).isEmpty())
        // The owner leaving deletes the project; the member learns it was deleted.
        owner.on { owner.project.leave() }
        eventually("the member learns of the deletion") {
            // Owner's leave must end the member with the DELETED ending.
            member.project.status.value == CoeditProject.Status.Ended(CoeditProject.Ending.DELETED)
        }
    }

    @Test
    fun `relay messages decode only with their required fields`() {
        // The nested checkpoint object still yields null in Ready's second field.
        assertEquals(
            RelayMessage.Ready(4, null),
            RelayMessage.decode("""{"t":"ready","seq":4,"checkpoint":{"seq":2}}"""),
        )
        // seq, epoch and size are enough for a Frame; the two absent fields decode as null.
        assertEquals(
            RelayMessage.Frame(5, 2, null, null, 900_000),
            RelayMessage.decode("""{"t":"frame","seq":5,"epoch":2,"size":900000}"""),
        )
        // A frame without epoch decodes to null rather than a partial message.
        assertNull(RelayMessage.decode("""{"t":"frame","seq":5}"""))
        // A seq given as a JSON string instead of a number makes the ack undecodable.
        assertNull(RelayMessage.decode("""{"t":"ack","ref":"000000000001.frame","seq":"7"}"""))
        // A nack needs only its code; its first field is null here.
        assertEquals(RelayMessage.Nack(null, "stale_epoch"), RelayMessage.decode("""{"t":"nack","code":"stale_epoch"}"""))
        // An unrecognized type decodes to null.
        assertNull(RelayMessage.decode("""{"t":"hello"}"""))
    }
}
