package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.coedit.CoeditCryptoError
import com.bradania.latex.core.coedit.CoeditFeature
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.CoeditSecretStore
import com.bradania.latex.core.coedit.CoeditStore
import com.bradania.latex.core.coedit.CoeditTicket
import com.bradania.latex.core.coedit.CoeditTicketSource
import com.bradania.latex.core.coedit.DevCoeditTickets
import com.bradania.latex.core.coedit.BradaniaCoeditTickets
import com.bradania.latex.core.coedit.RelayClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The coediting libraries' licence records, read from the class path. Entries that
 * `Licence.of` cannot build are left out.
 */
fun coeditLicences(): List<Licence> = listOf(
    "Automerge for Java 0.0.7 (MIT)" to listOf("licences/automerge.txt"),
    "OkHttp 4.12.0, Okio (Apache-2.0)" to listOf("licences/apache-2.0.txt"),
).mapNotNull { (name, files) -> Licence.of(name, files, Licence::classPath) }

/**
 * The co-editing client: owns the relay connection and the open shared-project sessions.
 *
 * The feature is dormant while no relay URL is configured ([relayUrl] is null). Besides
 * [CoeditFeature.relay], the dev settings can supply a relay and an identity email.
 *
 * The screen drives it through [start] (share), [join] (accept), and [project] (open a
 * project's session).
 */
class Coediting(
    private val account: AccountModel,
    private val api: BradaniaApi,
    private val settings: AppSettings,
    private val libraryRoot: File,
    /** Where the shared projects' local state is stored. */
    private val root: File,
    private val secrets: CoeditSecretStore,
    private val scope: CoroutineScope,
) {
    /** Open sessions by project id. */
    private val open = mutableMapOf<String, CoeditProject>()

    /** An invite link that arrived from outside the app and is waiting to be handled. */
    var pendingLink by mutableStateOf<String?>(null)

    /** Ticket keys fetched from a dev relay; filled by [loadDevKeys]. */
    private var devKeys: List<CoeditTicket.Key> = emptyList()

    /** The relay client, keyed by what it was built for; see [relay]. */
    private var cachedRelay: Pair<String, RelayClient>? = null

    /** The base URL every project routes to, or null while the feature is dormant. */
    val relayUrl: String? get() = settings.devCoeditRelay ?: CoeditFeature.relay

    /** Whether this build has a relay ([relayUrl] non-null, the only gate). */
    val enabled: Boolean get() = relayUrl != null

    /**
     * Who this device collaborates as, as `(userId, email)`.
     *
     * The signed-in account first. Without one, a dev relay with a dev email set gives the
     * identity `dev:<lowercased email>`.
     */
    val identity: Pair<String, String>?
        get() {
            account.session?.let { return it.userId to it.email }
            val dev = settings.devCoeditEmail
            // The dev identity needs both a dev relay and a non-empty email. A signed-in account
            // wins even when a dev relay is set.
            if (settings.devCoeditRelay == null || dev.isEmpty()) return null
            return "dev:${dev.lowercase()}" to dev
        }

    /** The open session for a folder, opening it if it is a clone on disk. */
    fun project(folder: File): CoeditProject? {
        if (!enabled) return null
        // Runs before the lookup in open, because building a new relay client empties open.
        val relay = relay() ?: return null
        // Canonical paths make links and relative segments compare equal to the recorded folder.
        val canonical = folder.canonicalPath

        // Already open this session: hand back the live session.
        open.values.firstOrNull { it.folder.canonicalPath == canonical }?.let { return it }

        // Not open yet: among the clones on disk, find the one for this folder and open it.
        for (id in CoeditStore.projects(root)) {
            // An id already open was matched by folder above, so opening it again would only make
            // a second session.
            if (id in open) continue
            val state = CoeditStore(root, id).loadState() ?: continue
            if (folderOf(state.folder).canonicalPath != canonical) continue
            val project =
                runCatching {
                    // A clone that fails to open is skipped rather than failing the whole lookup.
                    CoeditProject.open(id, root, folderOf(state.folder), secrets, relay, ticketKeys, scope)
                }.getOrNull() ?: continue
            open[id] = project
            return project
        }
        return null
    }

    /** Whether this folder is a live shared project. */
    fun isShared(folder: File): Boolean = enabled && project(folder)?.state?.ended == false

    /** Turn a local project into a shared one and connect. Returns the new session. */
    suspend fun start(project: Project): CoeditProject {
        val relay = relay() ?: throw BradaniaApiError(401, "session_invalid")
        val (me, email) = identity ?: throw BradaniaApiError(401, "session_invalid")
        // Loaded first, so ticketKeys below already includes the dev relay's keys.
        loadDevKeys()
        val session =
            CoeditProject.start(
                folder = project.dir,
                folderRecord = record(project.dir),
                name = project.name,
                account = me,
                email = email,
                root = root,
                secretStore = secrets,
                relay = relay,
                ticketKeys = ticketKeys,
                scope = scope,
                // The project's chosen main file goes into the baseline a joining member starts from.
                main = ProjectConfig.load(project.dir).main,
            )
        open[session.state.project] = session
        session.connect()
        return session
    }

    /** Parse and describe a pasted invite, so the sheet can say what it joins. */
    suspend fun describe(link: String): Pair<CoeditInvite, CoeditInviteMeta> {
        // A link that does not parse is reported as a crypto error.
        val invite = CoeditInvite.parse(link) ?: throw CoeditCryptoError()
        val relay = relay() ?: throw BradaniaApiError(401, "session_invalid")
        return invite to CoeditProject.describe(invite, relay)
    }

    /** Join from an invite, materializing it as a local project. */
    suspend fun join(invite: CoeditInvite, meta: CoeditInviteMeta, library: ProjectLibrary): Project {
        val relay = relay() ?: throw BradaniaApiError(401, "session_invalid")
        val (me, email) = identity ?: throw BradaniaApiError(401, "session_invalid")
        loadDevKeys()
        // Fetch the ticket first, so a lapsed session fails before a local project is created.
        val ticket = tickets(me, email).ticket(false) ?: throw BradaniaApiError(401, "session_invalid")
        // Reached only after a ticket was obtained, so an auth failure leaves no project in the
        // library.
        val project = library.create(name = meta.name, files = emptyMap(), null)
        return try {
            val session =
                CoeditProject.join(
                    invite, meta,
                    folder = project.dir,
                    folderRecord = record(project.dir),
                    account = me,
                    email = email,
                    ticket = ticket,
                    root = root,
                    secretStore = secrets,
                    relay = relay,
                    ticketKeys = ticketKeys,
                    scope = scope,
                )
            open[session.state.project] = session
            session.connect()
            project
        } catch (error: Exception) {
            // A failed join is not worth leaving an empty project behind.
            project.dir.deleteRecursively()
            // Rethrown unchanged so the caller sees the real cause, not the cleanup.
            throw error
        }
    }

    // ------------------------------------------------------------------
    // Lifecycle: reconnect and rescan on foreground, disconnect on background.
    // ------------------------------------------------------------------

    fun foreground() {
        open.values.forEach { project ->
            project.connect()
            // A failed scan is dropped, so one project cannot stop the others or the scope.
            scope.launch { runCatching { project.scan() } }
        }
    }

    fun background() {
        open.values.forEach { it.disconnect() }
    }

    /** Leave a shared project and close its session. */
    fun forget(folder: File) {
        // May open a session from disk just so that it can be forgotten.
        val project = project(folder) ?: return
        project.forget()
        open.remove(project.state.project)
    }

    /** Load the dev ticket keys in the background ahead of first use. */
    fun prepare() {
        scope.launch { loadDevKeys() }
    }

    // ------------------------------------------------------------------

    /**
     * The relay client, cached for one relay URL and identity.
     *
     * Building a new client disconnects every open session and empties [open].
     */
    private fun relay(): RelayClient? {
        val relay = relayUrl ?: return null
        val (me, email) = identity ?: return null
        // The key changes when either the relay URL or the user id changes, so switching accounts
        // or dev relays builds a new client. For a relay at R and user u1 the key is "R|u1".
        val key = "$relay|$me"
        val cached = this.cachedRelay
        if (cached != null && cached.first == key) return cached.second
        val client = RelayClient(relay, tickets(me, email))
        this.cachedRelay = key to client
        // A new client means the old one no longer serves these sessions, so they are disconnected
        // and dropped; the next project() call reopens them from disk on the new client.
        open.values.forEach { it.disconnect() }
        open.clear()
        return client
    }

    /**
     * Where tickets come from: the dev relay when one is set, otherwise the account's API.
     *
     * An API error that ends the session is passed on to [AccountModel.sessionEnded].
     */
    private fun tickets(me: String, email: String): CoeditTicketSource {
        settings.devCoeditRelay?.let { return DevCoeditTickets(it, me, email) }
        return BradaniaCoeditTickets {
            // The session is read at each request, so a renewed session, or signing in again as
            // the same account, keeps the cached relay client working.
            val session = account.session
            if (session == null) throw BradaniaApiError(401, "session_invalid")
            try {
                api.coeditTicket(session)
            } catch (error: BradaniaApiError) {
                // The error is rethrown at once; the account is told in the background, without
                // waiting for it.
                if (error.sessionEnded) scope.launch { account.sessionEnded() }
                throw error
            }
        }
    }

    /** Every key a ticket may be signed with: the shipped keys plus the dev relay's. */
    private val ticketKeys: List<CoeditTicket.Key> get() = CoeditFeature.ticketKeys + devKeys

    /** Fetch the dev relay's ticket keys once; a failure leaves them empty. */
    private suspend fun loadDevKeys() {
        val relay = settings.devCoeditRelay ?: return
        val (me, email) = identity ?: return
        // Only an empty list triggers a fetch, so a failed fetch, or a relay that returns no keys,
        // is tried again on the next call.
        if (devKeys.isEmpty()) devKeys = runCatching { DevCoeditTickets(relay, me, email).keys() }.getOrDefault(emptyList())
    }

    /**
     * How a folder is recorded: its name when it sits directly in the library, otherwise its
     * canonical path.
     */
    private fun record(folder: File): String =
        if (folder.canonicalFile.parentFile == libraryRoot.canonicalFile) folder.name else folder.canonicalPath

    /** Resolve a recorded folder back to a path on this device's library. */
    private fun folderOf(record: String): File {
        val file = File(record)
        // A bare name, as record() writes for folders directly in the library, resolves against
        // this device's library root.
        return if (file.isAbsolute) file else libraryRoot.resolve(record)
    }
}
