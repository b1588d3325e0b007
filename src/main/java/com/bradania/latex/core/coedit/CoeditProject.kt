package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.ProjectSnapshot
import com.bradania.latex.core.wireJson
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * A project you're part of — or looking to be part of.
 *
 * Ties one project's local state, secrets, documents and store to the relay. State and secrets are
 * reassignable; everything else is fixed at construction.
 */
class CoeditProject private constructor(
    state: CoeditState,
    private var secrets: CoeditSecrets,
    private val docs: CoeditDocuments,
    /** The folder the local copy lives in. */
    val folder: File,
    internal val store: CoeditStore,
    private val secretStore: CoeditSecretStore,
    private val relay: CoeditRelay,
    private val ticketKeys: List<CoeditTicket.Key>,
    private val scope: CoroutineScope,
) {
    /** Why a project stopped syncing: how the relay ended the membership, worth telling the user apart. */
    enum class Ending {
        /** Removed from the project. */
        REMOVED,

        /** The project was deleted. */
        DELETED,
    }

    sealed interface GitRole {
        data object Keeper : GitRole
        data class Other(val email: String?) : GitRole
        data object Nobody : GitRole
    }

    sealed interface Status {
        data object Synced : Status
        data object Connecting : Status
        data class Sending(val count: Int) : Status
        data class Offline(val count: Int) : Status
        data object Waiting : Status
        data class Ended(val ending: Ending) : Status
    }

    /** An encrypted frame from the relay, with its sequence number and the epoch it was sealed under. */
    class Incoming(val seq: Int, val epoch: Int, val data: ByteArray)

    class Request(
        val device: String,
        val account: String,
        val email: String,
        val verified: Boolean,
        val anotherDevice: Boolean,
        internal val invite: String,
        internal val deviceKey: ByteArray,
    ) {
        val id: String get() = device

        /**
         * deviceKey is compared by content, because ByteArray equality is by identity.
         */
        override fun equals(other: Any?): Boolean =
            other is Request && other.device == device &&
                other.account == account && other.email == email &&
                other.verified == verified && other.anotherDevice == anotherDevice &&
                other.invite == invite && other.deviceKey contentEquals deviceKey;

        /**
         * Hashing on device alone is consistent with equals, since equal requests always share a
         * device.
         */
        override fun hashCode(): Int = device.hashCode();
    }

    var state: CoeditState = state
        private set

    /**
     * Ended takes precedence over pending, and pending over offline.
     */
    private val _status = MutableStateFlow<Status>(
        when {
            state.ended -> Status.Ended(if (state.deleted) Ending.DELETED else Ending.REMOVED)
            state.role == CoeditState.Role.PENDING -> Status.Waiting
            else -> Status.Offline(store.outbox().size)
        },
    )
    val status: StateFlow<Status> = _status.asStateFlow()

    /** What the UI observes. */
    private val _relayState = MutableStateFlow<RelayState?>(null)
    val relayState: StateFlow<RelayState?> = _relayState.asStateFlow()

    /** Who else is here right now. */
    private val _presence = MutableStateFlow<Map<String, CoeditPresence>>(emptyMap())
    val presence: StateFlow<Map<String, CoeditPresence>> = _presence.asStateFlow()

    /** The last relay problem, shown to the user. */
    val problem = MutableStateFlow<RelayError?>(null)

    private var socket: RelaySocket? = null
    private var sink: Channel<RelaySocketEvent>? = null
    private var ready = false
    private val inFlight = mutableSetOf<String>()
    private var retry: Job? = null
    private var attempts = 0
    /**
     * Sequence positions reached: frame sequences already applied beyond the contiguous
     * watermark. The watermark advances only across a gap-free run.
     */
    private val reached = mutableSetOf<Int>()

    /** Keeps a second rotation from starting while one is running. */
    private var rotating = false

    /** Called before remote changes are applied to the documents: once per batch of remote frames. */
    var beforeRemote: () -> Unit = {}

    /** Receives the paths of files written or removed on disk. */
    var changed: (Set<String>) -> Unit = {}

    val isOwner get() = state.role == CoeditState.Role.OWNER
    val main: String? get() = docs.main
    val people: Map<String, String> get() = docs.people

    val gitRole: GitRole
        get() {
            val keeper = docs.gitKeeper ?: return GitRole.Nobody
            return if (keeper == state.device) GitRole.Keeper else GitRole.Other(docs.people[keeper])
        }

    /** Whether a git action should run here. */
    val maySyncGit: Boolean
        get() = gitRole == GitRole.Keeper || (gitRole == GitRole.Nobody && isOwner)

    /**
     * Who to ask about the project's git: the keeper when the project names
     * one, otherwise the first known device of the project's owner.
     */
    val gitSyncer: String?
        get() = when (val role = gitRole) {
            is GitRole.Other -> role.email
            else -> {
                // Without relay state the owner's devices are unknown.
                val rs = _relayState.value ?: return null
                rs.members.firstOrNull { it.account == rs.owner }?.devices
                    ?.firstNotNullOfOrNull { docs.people[it.device] }
            }
        }

    /** Makes this device the git keeper when nobody holds it and we own the project. */
    fun willSyncGit() {
        // Only claims the keeper role when nobody holds it.
        if (gitRole == GitRole.Nobody && isOwner) setGitKeeper(true)
    }

    /**
     * Join requests waiting on the owner, each resolved to the device key it comes with.
     * Empty for everyone else.
     */
    val requests: List<Request>
        get() {
            val rs = _relayState.value ?: return emptyList()
            if (!isOwner) return emptyList()
            val held = rs.members.map { it.account }.toSet()
            // A pending entry is skipped when its invite secret is unknown, its request will not
            // open, or its device key does not decode.
            return rs.pending.mapNotNull { p ->
                val key = secrets.invites[p.invite]?.let(Base64URL::decode) ?: return@mapNotNull null
                val req = runCatching {
                    CoeditInvite(state.project, p.invite, key).openRequest(p.request, p.device)
                }.getOrNull() ?: return@mapNotNull null
                val deviceKey = Base64URL.decode(req.deviceKey) ?: return@mapNotNull null
                Request(
                    p.device,
                    p.account,
                    req.email,
                    CoeditTicket.vouches(req.ticket, p.account, req.email, ticketKeys),
                    p.account in held,
                    p.invite,
                    deviceKey,
                )
            }
        }

    fun connect() {
        // No-op while a socket is open or after the project has ended.
        if (socket != null || state.ended) return
        retry?.cancel(); retry = null
        // A pending device keeps showing Waiting while it connects.
        if (state.role != CoeditState.Role.PENDING) _status.value = Status.Connecting
        scope.launch {
            try {
                refreshState()
                // refreshState suspends, so another connect may have set a socket, or the project
                // may have ended, in the meantime.
                if (socket != null || state.ended) return@launch
                // Unlimited so the socket callback's trySend never fails for lack of room.
                val inbox = Channel<RelaySocketEvent>(Channel.UNLIMITED)
                val s = relay.socket(state.project, state.device, state.seq) { inbox.trySend(it) }
                socket = s
                sink = inbox
                for (event in inbox) {
                    // A newer socket or a disconnect has replaced this one, so events still queued
                    // from the old socket are dropped instead of handled.
                    if (socket != s) break
                    handle(event)
                }
            } catch (e: Exception) {
                // Cancellation must propagate so a cancelled scope is not reported as a connection
                // failure.
                if (e is CancellationException) throw e
                failed(e)
            }
        }
    }

    fun disconnect() {
        retry?.cancel(); retry = null
        socket?.close()
        dropSocket()
        updateStatus()
    }

    /**
     * Clears all per-connection state so the next connect starts fresh; closing the sink also ends
     * the event loop once its buffer drains.
     */
    private fun dropSocket() {
        sink?.close(); sink = null
        socket = null
        ready = false
        inFlight.clear()
        reached.clear()
    }

    companion object {
        /** Resume an already-joined project from the device's local cache (offline-first). */
        fun open(
            project: String,
            root: java.io.File,
            folder: java.io.File,
            secretStore: CoeditSecretStore,
            relay: CoeditRelay,
            ticketKeys: List<CoeditTicket.Key>,
            scope: CoroutineScope,
        ): CoeditProject {
            val store = CoeditStore(root, project)
            // Opening needs both saved state and saved secrets from an earlier start or join; a
            // missing one throws CoeditCryptoError.
            val state = store.loadState() ?: throw CoeditCryptoError()
            val secrets = secretStore.load(project) ?: throw CoeditCryptoError()
            val saved = store.loadDocuments()
            // Without a saved TREE document the project starts from empty documents instead of
            // loading the saved set.
            val docs = if (saved[CoeditDocuments.TREE] == null) CoeditDocuments.empty()
            else CoeditDocuments.load(saved)
            return CoeditProject(state, secrets, docs, folder, store, secretStore, relay, ticketKeys, scope).apply { compactIfLarge() }
        }

        /** Create a project on the relay. The owner scans the folder and its [main] file as baseline and uploads it. */
        suspend fun start(
            folder: java.io.File,
            folderRecord: String,
            name: String,
            account: String,
            email: String,
            root: java.io.File,
            secretStore: CoeditSecretStore,
            relay: CoeditRelay,
            ticketKeys: List<CoeditTicket.Key>,
            scope: CoroutineScope,
            main: String? = null,
        ): CoeditProject {
            val projectID = CoeditID.make()
            val deviceID = CoeditID.make()
            val owner = P256Key.generate()
            // The device identity and the owner key are separate keys. The owner's raw key is
            // stored base64url-encoded, and the keyring starts from its public key.
            val secrets = CoeditSecrets(deviceKey = P256Key.generate()).copy(ownerSigningKey = Base64URL.encode(owner.raw))
                .withRing(CoeditKeyring.first(owner.publicKey))
            val state = CoeditState(projectID, deviceID, CoeditState.Role.OWNER, name, account, email, folderRecord, owner.publicKey)
            // The relay project is created before anything is stored locally, so a failure here
            // leaves no local project.
            relay.create(projectID, deviceID)
            val p = CoeditProject(state, secrets, CoeditDocuments.create(), folder, CoeditStore(root, projectID), secretStore, relay, ticketKeys, scope)
            // Secrets are saved before the scan and upload. If either throws, the secrets stay
            // saved but the state does not.
            p.persistSecrets()
            p.docs.setPerson(deviceID, email)
            main?.let { p.docs.setMain(it) }
            p.scan(online = true)
            p.uploadCheckpoint()
            // The checkpoint already carries the baseline, so queued outgoing items are dropped.
            for (item in p.store.outbox()) {
                p.store.dequeue(item.name)
            }
            p.store.replaceDocuments(p.docs.saved()); p.persist()
            return p
        }

        /** Describe an invite without joining. */
        suspend fun describe(invite: CoeditInvite, relay: CoeditRelay): CoeditInviteMeta =
            invite.openMeta(relay.invite(invite.project, invite.invite))

        /** Join: file a join request and stay pending (no checkpoint yet). */
        suspend fun join(
            invite: CoeditInvite,
            meta: CoeditInviteMeta,
            folder: java.io.File,
            folderRecord: String,
            account: String,
            email: String,
            ticket: String,
            root: java.io.File,
            secretStore: CoeditSecretStore,
            relay: CoeditRelay,
            ticketKeys: List<CoeditTicket.Key>,
            scope: CoroutineScope,
        ): CoeditProject {
            // An undecodable owner key fails before any relay call.
            val ownerKey = Base64URL.decode(meta.ownerKey) ?: throw CoeditCryptoError()
            val deviceID = CoeditID.make()
            val key = P256Key.generate()
            val secrets = CoeditSecrets(deviceKey = key).copy(invites = mapOf(invite.invite to Base64URL.encode(invite.secret)))
            val sealed = invite.sealRequest(CoeditJoinRequest(key.publicKey, email, ticket), deviceID)
            // Nothing is stored locally until the relay accepts the join request.
            relay.join(invite.project, invite.invite, deviceID, sealed)
            val state = CoeditState(invite.project, deviceID, CoeditState.Role.PENDING, meta.name, account, email, folderRecord, ownerKey, invite.invite)
            val p = CoeditProject(state, secrets, CoeditDocuments.empty(), folder, CoeditStore(root, invite.project), secretStore, relay, ticketKeys, scope)
            p.persistSecrets(); p.persist()
            return p
        }
    }

    private suspend fun handle(event: RelaySocketEvent) {
        when (event) {
            is RelaySocketEvent.Closed -> {
                dropSocket()
                updateStatus()
                try {
                    refreshState()
                } catch (exception: Exception) {
                    // Cancellation must propagate rather than count as a relay failure.
                    if (exception is CancellationException) throw exception
                    // failed() either ends the project or, with the socket already dropped,
                    // schedules the retry itself.
                    failed(exception)
                    return
                }
                scheduleRetry()
            }
            is RelaySocketEvent.Message -> RelayMessage.decode(event.text)?.let { handle(it) }
        }
    }

    private suspend fun handle(message: RelayMessage) {
        try {
            when (message) {
                is RelayMessage.Frame -> {
                    // Frames without usable inline data are fetched from the relay.
                    val data = message.data?.let { Base64URL.decode(it) }
                        ?: relay.frame(state.project, message.seq)
                    data?.let { receive(listOf(Incoming(message.seq, message.epoch, it))) }
                }
                is RelayMessage.Ready -> {
                    // Catch up from a newer checkpoint before sending the outbox.
                    message.checkpoint?.let { if (it.seq > state.seq) loadCheckpoint() }
                    ready = true
                    // Only a completed handshake resets the backoff; closing before Ready keeps it
                    // growing.
                    attempts = 0
                    flush()
                }
                is RelayMessage.Ack -> {
                    // Acknowledged frames leave both the in-flight set and the stored outbox
                    // before the new seq is persisted.
                    inFlight.remove(message.ref)
                    store.dequeue(message.ref)
                    reach(message.seq)
                    persist()
                }
                is RelayMessage.Nack -> {
                    message.ref?.let { inFlight.remove(it) }
                    when (message.code) {
                        "stale_epoch" -> refreshState()
                        "too_large" -> message.ref?.let { postFrame(it) }
                        else -> problem.value = RelayError(0, message.code)
                    }
                    // The nacked ref has left inFlight, so this flush can send it again along with
                    // the rest of the outbox.
                    flush()
                }
                is RelayMessage.Presence -> openPresence(message.data)?.let {
                    _presence.value = _presence.value + (message.device to it)
                }
                is RelayMessage.Left -> {
                    _presence.value = _presence.value - message.device
                }
                RelayMessage.State -> {
                    // Read before refreshState(), which replaces state.
                    val wasPending = state.role == CoeditState.Role.PENDING
                    refreshState()
                    if (wasPending && state.role == CoeditState.Role.MEMBER) {
                        // Accepted as a member: reconnect with the new role.
                        socket?.close()
                        dropSocket()
                        connect()
                        return
                    }
                }
                RelayMessage.CheckpointWanted -> uploadCheckpoint()
            }
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            failed(exception)
        }
        updateStatus()
    }

    private fun scheduleRetry() {
        // An ended project never reconnects, and a pending retry is not stacked with a second one.
        if (state.ended || retry != null) return
        attempts += 1
        val delays = listOf(1, 2, 5, 10, 30)
        // Backoff grows per failed attempt and caps at the last entry: attempts 1 → 1 s, 3 → 5 s,
        // 5 or more → 30 s.
        val wait = delays[min(attempts - 1, delays.size - 1)]
        retry = scope.launch {
            delay(wait * 1_000L)
            connect()
            // Cleared only after connect() returns, so calls during the wait are ignored.
            retry = null
        }
    }

    private fun failed(error: Exception) {
        if (error is RelayError) {
            // Only these exact status and code pairs end syncing for good; other relay errors are
            // surfaced and retried.
            if (error.status == 403 && error.code == "not_member") {
                end(Ending.REMOVED)
                return
            }
            if (error.status == 404 && error.code == "no_project") {
                end(Ending.DELETED)
                return
            }
            problem.value = error
        }
        // Without a socket, only a retry reconnects.
        if (socket == null) scheduleRetry()
        updateStatus()
    }

    private fun end(ending: Ending) {
        state = state.copy(ended = true, deleted = ending == Ending.DELETED)
        socket?.close()
        dropSocket()
        retry?.cancel()
        persist()
        _status.value = Status.Ended(ending)
    }

    private fun updateStatus() {
        // Ended is terminal; later events never replace it.
        if (_status.value is Status.Ended) return
        val pending = store.outbox().size
        _status.value = when {
            // Pending role outranks connectivity, so a pending device shows Waiting even when
            // offline.
            state.role == CoeditState.Role.PENDING -> Status.Waiting
            socket == null -> Status.Offline(pending)
            !ready -> Status.Connecting
            pending > 0 -> Status.Sending(pending)
            else -> Status.Synced
        }
    }

    /**
     * Fetches the relay state, opens a newer key envelope when one is waiting,
     * and lets the owner rotate the ring when the relay asks for it.
     */
    suspend fun refreshState() {
        val s = relay.state(state.project, state.device)
        _relayState.value = s
        s.envelope?.let { env ->
            if (env.epoch > (secrets.ring()?.epoch ?: 0)) {
                // An owner key that does not decode aborts the refresh with CoeditCryptoError
                // before the ring is replaced.
                val owner = Base64URL.decode(state.ownerKey) ?: throw CoeditCryptoError()
                // Only an envelope with a higher epoch than the held ring is opened; with no ring,
                // any epoch above 0 qualifies.
                secrets = secrets.withRing(env.open(state.project, state.device, secrets.agreementKey(), owner))
                persistSecrets()
                // A pending device that can now open the ring becomes a member.
                if (state.role == CoeditState.Role.PENDING) becomeMember()
            }
        }
        // Only the owner rotates, and only one rotation runs at a time.
        if (s.rotationNeeded && isOwner && !rotating) {
            // The flag is cleared in finally, so a failed rotation does not block the next refresh
            // from rotating.
            rotating = true
            try { rotate() } finally { rotating = false }
        }
        // Reached only when every step above succeeded; any throw leaves the previous problem in
        // place.
        problem.value = null
    }

    /**
     * Switches a pending device to member, drops locally held invitations and
     * loads the documents from the latest checkpoint.
     */
    private suspend fun becomeMember() {
        state = state.copy(role = CoeditState.Role.MEMBER, invite = null)
        secrets = secrets.copy(invites = emptyMap())
        persistSecrets()
        loadCheckpoint()
        persist()
    }

    /** Documents as of the checkpoint. */
    private suspend fun loadCheckpoint() {
        // Without a checkpoint nothing changes and beforeRemote is not called.
        val cp = relay.checkpoint(state.project) ?: return
        beforeRemote()
        val frame = CoeditFrame.decode(
            open(cp.data, CoeditPurpose.CHECKPOINT, cp.epoch),
        )
        var applied = CoeditDocuments.Applied()
        for (e in frame.entries) applied += docs.apply(e)
        store.replaceDocuments(docs.saved())
        // The sequence only moves forward; an older checkpoint still replaces the documents but
        // leaves seq as it was.
        if (cp.seq > state.seq) {
            state = state.copy(seq = cp.seq)
            // Positions covered by the checkpoint are dropped.
            reached.removeAll { it <= cp.seq }
            reach(cp.seq)
        }
        materialize(applied, all = true)
        persist()
    }

    // ---- membership ----

    /**
     * Creates an invitation, registers it with the relay and keeps its secret
     * on this device so that the link can be shown again.
     */
    suspend fun invite(expiresInDays: Int = 14): CoeditInvite {
        val ring = secrets.ring()
        if (!isOwner || ring == null) throw RelayError(403, "not_owner")
        val inv = CoeditInvite.make(state.project)
        val meta = CoeditInviteMeta(
            name = state.name,
            owner = state.email,
            ownerKey = ring.ownerKey,
        )
        // Expiry counts from now, so the default gives fourteen days from the call.
        relay.putInvite(
            state.project, inv.invite, inv.sealMeta(meta),
            expiresAt = Instant.now().plus(Duration.ofDays(expiresInDays.toLong())),
        )
        // The secret is kept Base64URL-encoded under the invite id, which link() decodes again.
        secrets = secrets.copy(invites = secrets.invites + (inv.invite to Base64URL.encode(inv.secret)))
        persistSecrets()
        refreshState()
        return inv
    }

    /** The invitation link, where this device still holds the secret. */
    fun link(invite: String): String? {
        // Returns null when the secret is not held here or does not decode.
        val b64 = secrets.invites[invite] ?: return null
        val secret = Base64URL.decode(b64) ?: return null
        return CoeditInvite(state.project, invite, secret).link
    }

    suspend fun revoke(invite: String) {
        // The relay is asked first, so a failed delete keeps the local secret.
        relay.deleteInvite(state.project, invite)
        secrets = secrets.copy(invites = secrets.invites - invite)
        persistSecrets()
        refreshState()
    }

    /**
     * Approves a join request: wraps the ring for the requesting device,
     * issues its device certificate and records its e-mail in the documents.
     */
    suspend fun approve(request: Request) {
        val owner = secrets.signingKey()
        val ring = secrets.ring()
        if (owner == null || ring == null) throw RelayError(403, "not_owner")
        val envelope = CoeditEnvelope.make(
            keyring = ring,
            project = state.project,
            device = request.device,
            deviceKey = request.deviceKey,
            owner = owner,
        )
        val cert = CoeditDeviceCert.make(
            project = state.project,
            device = request.device,
            account = request.account,
            deviceKey = request.deviceKey,
            owner = owner,
        )
        relay.approve(
            state.project, request.device, request.account,
            Base64URL.encode(request.deviceKey), cert, envelope,
        )
        // The e-mail is recorded only after the relay accepted the approval.
        send(listOf(docs.setPerson(request.device, request.email)))
        refreshState()
    }

    /** The owner declines the pending request from [request]'s device, then reloads the relay state. */
    suspend fun decline(request: Request) {
        relay.decline(state.project, request.device)
        refreshState()
    }

    /** The owner removes a member account, then reloads the relay state. */
    suspend fun remove(account: String) {
        relay.remove(state.project, account)
        refreshState()
    }

    /**
     * Rotate the epoch without removing anyone: the new keyring is wrapped for every other device
     * whose certificate verifies against the owner key, then stored and checkpointed.
     */
    private suspend fun rotate() {
        val key = secrets.signingKey() ?: return
        val ring = secrets.ring() ?: return
        val relayState = _relayState.value ?: return
        val owner = Base64URL.decode(state.ownerKey) ?: return
        val next = ring.rotated()
        val envelopes = mutableMapOf<String, CoeditEnvelope>()
        for (member in relayState.members) for (device in member.devices) {
            if (device.device == state.device) continue
            val public = device.deviceKey?.let { Base64URL.decode(it) } ?: continue
            val cert = device.cert ?: continue
            // Devices lacking a key or certificate, or whose certificate fails against the owner
            // key, get no envelope and cannot read the new epoch.
            if (!CoeditDeviceCert.verify(cert, state.project, device.device, member.account, public, owner)) continue
            envelopes[device.device] = CoeditEnvelope.make(next, state.project, device.device, public, key)
        }
        // The relay is told before local secrets change, so if this call throws, the device keeps
        // its old ring.
        relay.rotate(state.project, next.epoch, envelopes)
        secrets = secrets.withRing(next)
        persistSecrets()
        _relayState.value = relay.state(state.project, state.device)
        uploadCheckpoint()
    }

    // MARK: Lifecycle

    /** Close the coedited project on this device: leave it, or delete it with the relay if this was the owner. */
    suspend fun leave() {
        // An ended project skips the relay entirely and is only forgotten locally.
        if (!state.ended) if (isOwner) {
            relay.deleteProject(state.project)
        } else {
            relay.leave(state.project)
        }
        forget()
    }

    /**
     * Disconnect and delete this device's stored project data and secrets, then mark the project
     * ended. Used by [leave].
     */
    fun forget() {
        disconnect()
        store.delete()
        secretStore.save(null, state.project)
        // Marking it ended makes a later leave skip the relay call.
        state = state.copy(ended = true)
        // An owner's ending reads as DELETED, anyone else's as REMOVED.
        _status.value = Status.Ended(if (isOwner) Ending.DELETED else Ending.REMOVED)
    }

    /** Name (or clear) this device as the coedited Git keeper. */
    fun setGitKeeper(thisDevice: Boolean) {
        send(listOf(docs.setGitKeeper(if (thisDevice) state.device else null)))
    }

    // MARK: Presence

    private var lastPresence: Pair<CoeditPresence, Instant>? = null

    /** How often presence may repeat for the same file. */
    private val presenceEvery: Duration = Duration.ofSeconds(2)

    /** Advertise that the user is editing [file] at [line]; throttled so minor cursor motion stays quiet. */
    fun present(file: String?, line: Int?) {
        val current = CoeditPresence(email = state.email, file = file, line = line)
        val last = lastPresence
        // Only a repeat for the same file inside presenceEvery is dropped; switching files always
        // sends at once, while line moves within one file wait out the interval.
        if (last != null && last.first.file == file && Duration.between(last.second, Instant.now()) < presenceEvery) return
        if (!ready) return
        val ring = runCatching { secrets.ring() }.getOrNull() ?: return
        val key = ring.key(CoeditPurpose.PRESENCE, ring.epoch) ?: return
        val sealed = runCatching {
            CoeditCrypto.seal(wireJson.encodeToString(current).encodeToByteArray(), key, CoeditCrypto.context("presence", state.project, ring.epoch.toString()))
        }.getOrNull() ?: return
        // The timestamp is taken only after sealing succeeds, so a failed seal does not hold back
        // the next attempt.
        lastPresence = current to Instant.now()
        socket?.send(RelayMessage.presence(Base64URL.encode(sealed)))
    }

    /** Decrypt a presence box, trying the newest epoch's key first; null if none opens it. */
    private fun openPresence(data: String): CoeditPresence? {
        val sealed = Base64URL.decode(data) ?: return null
        val ring = runCatching { secrets.ring() }.getOrNull() ?: return null
        // Newest epoch first, since a peer that has already rotated seals with the latest key.
        for (epoch in ring.keys.keys.sortedDescending()) {
            val key = ring.key(CoeditPurpose.PRESENCE, epoch) ?: continue
            val plain = runCatching {
                CoeditCrypto.open(sealed, key, CoeditCrypto.context("presence", state.project, epoch.toString()))
            }.getOrNull() ?: continue
            // A box that opens but fails to parse yields null without trying older epochs.
            return runCatching { wireJson.decodeFromString<CoeditPresence>(plain.decodeToString()) }.getOrNull()
        }
        return null
    }

    fun saved(path: String, text: String) {
        if (state.role == CoeditState.Role.PENDING || state.ended) return
        if (CoeditPaths.role(path) != CoeditPaths.Role.TEXT) return
        val data = text.encodeToByteArray()
        val sha = ProjectSnapshot.sha256(data)
        // Content matching the last recorded hash was already synced, so nothing is sent.
        if (written(path) == sha) return
        try {
            val file = fileID(path)
            if (file != null) {
                docs.setText(file, text)?.let { send(listOf(it)) }
            } else {
                send(docs.addText(path, text))
            }
            // The hash is recorded only after the change is sent, so a failure above leaves it
            // unrecorded and the next save or scan retries it.
            setWritten(path, sha)
            persist()
        } catch (_: Exception) {
            problem.value = RelayError(0, "local_edit")
        }
    }

    fun setMain(path: String?) {
        send(listOf(docs.setMain(path)))
    }

    suspend fun scan(online: Boolean? = null) {
        if (state.role == CoeditState.Role.PENDING || state.ended) return
        val connected = online ?: ready
        val files = CoeditFolder.scan(folder)
        // Path identity -> document id.
        val identities = resolved.entries.associate { (id, path) -> CoeditPaths.identity(path) to id }
        val storedFiles = docs.files.associateBy(CoeditDocuments.File::id)
        val entries = mutableListOf<CoeditFrame.Entry>()
        // Sorting by path gives the entries a fixed order.
        files.toSortedMap().forEach { (path, file) ->
            val sha = ProjectSnapshot.sha256(file.data)
            if (written(path) == sha) return@forEach
            val stored = identities[CoeditPaths.identity(path)]?.let(storedFiles::get)
            val kind = stored?.kind
            when {
                file.role == CoeditPaths.Role.TEXT && kind is CoeditDocuments.Kind.Text -> {
                    docs.setText(stored.id, file.data.decodeToString())?.let(entries::add)
                }

                file.role == CoeditPaths.Role.TEXT && kind == null -> {
                    entries += docs.addText(path, file.data.decodeToString())
                }

                // The path now holds text but was stored as a blob, so the old document is removed
                // and a new text document is added.
                file.role == CoeditPaths.Role.TEXT -> {
                    entries += docs.remove(stored!!.id)
                    entries += docs.addText(path, file.data.decodeToString())
                }

                file.role == CoeditPaths.Role.BLOB &&
                    kind is CoeditDocuments.Kind.Blob &&
                    kind.blob.sha256 == sha -> Unit
                // Blobs are uploaded only when connected. Offline, a changed blob falls through to
                // the else branch and is not marked written, so a later scan picks it up again.
                file.role == CoeditPaths.Role.BLOB && connected -> {
                    val replacing = when (kind) {
                        is CoeditDocuments.Kind.Blob -> stored.id
                        // Text turning into a blob gets a new document instead of replacing the
                        // old one.
                        CoeditDocuments.Kind.Text -> {
                            entries += docs.remove(stored.id)
                            null
                        }

                        null -> null
                    }
                    val blob = upload(file.data, sha)
                    entries += docs.putBlob(path, blob, replacing)
                }

                else -> return@forEach
            }
            setWritten(path, sha)
        }
        val paths = files.keys.mapTo(mutableSetOf(), CoeditPaths::identity)
        // A written path with no identity left on disk is removed from the documents and
        // forgotten.
        for (path in state.written.keys) {
            if (CoeditPaths.identity(path) in paths) continue
            identities[CoeditPaths.identity(path)]?.let { file ->
                entries += docs.remove(file)
            }
            state = state.copy(written = state.written - path)
        }
        send(entries)
        persist()
    }

    private val resolved: Map<String, String>
        get() = CoeditPaths.resolve(docs.files.map { it.id to it.path })

    private fun fileID(path: String): String? {
        val identity = CoeditPaths.identity(path)
        // If several documents share an identity, the first one wins.
        return resolved.entries.firstOrNull {
            CoeditPaths.identity(it.value) == identity
        }?.key
    }

    private suspend fun upload(data: ByteArray, sha256: String): CoeditDocuments.Blob {
        // Content-addressed dedup: a byte-identical blob already uploaded
        // is reused instead of storing an identical ciphertext again.
        docs.files.firstNotNullOfOrNull { file ->
            (file.kind as? CoeditDocuments.Kind.Blob)?.blob?.takeIf { it.sha256 == sha256 }
        }?.let { return it }
        val ring = secrets.ring() ?: throw CoeditCryptoError()
        val nameKey = ring.key(CoeditPurpose.BLOB_NAME, ring.epoch) ?: throw CoeditCryptoError()
        val key = ring.key(CoeditPurpose.BLOB, ring.epoch) ?: throw CoeditCryptoError()
        val name = CoeditBlobs.name(data, nameKey)
        val sealed = CoeditCrypto.seal(
            data,
            key,
            CoeditBlobs.context(state.project, ring.epoch, name),
        )
        relay.putBlob(state.project, name, sealed)
        // The epoch is stored so the blob can later be opened with the key of that epoch.
        return CoeditDocuments.Blob(name, sha256, data.size, ring.epoch)
    }

    private fun send(entries: List<CoeditFrame.Entry>) {
        if (entries.isEmpty()) return
        // Storage failures are ignored so the frame is still flushed.
        for (entry in entries) {
            runCatching { store.append(entry.data, entry.doc) }
        }
        // All entries go out as one frame, after each is appended.
        runCatching { store.enqueue(CoeditFrame(entries)) }
        flush()
        updateStatus()
    }

    private fun flush() {
        val socket = this.socket
        if (!ready || socket == null) {
            return
        }
        val ring = runCatching { secrets.ring() }.getOrNull() ?: return
        val key = ring.key(CoeditPurpose.FRAME, ring.epoch) ?: return
        for (item in store.outbox()) {
            if (item.name in inFlight) {
                continue
            }
            val box = runCatching {
                CoeditCrypto.seal(item.frame, key, frameContext(ring.epoch))
            }.getOrNull() ?: continue
            val data = Base64URL.encode(box)
            // Marking the name before sending keeps later flushes from resending a frame that is
            // still awaiting its sequence number; the HTTP path clears the mark only after a
            // successful post.
            inFlight.add(item.name)
            // The limit applies to the Base64URL text, which is about four thirds of the sealed
            // box size.
            if (data.length <= 921600) {
                socket.send(RelayMessage.push(item.name, ring.epoch, data))
                continue
            }
            // Frames too large for a socket message are posted over HTTP instead.
            scope.launch {
                try {
                    postFrame(item.name)
                } catch (e: Exception) {
                    // Cancellation is rethrown so it ends the coroutine instead of being reported
                    // as a failure.
                    if (e is CancellationException) {
                        throw e
                    }
                    failed(e)
                }
            }
        }
    }

    private suspend fun postFrame(name: String) {
        // The outbox is read again and the frame resealed under the current epoch, because the
        // item may have been dequeued or the epoch rotated before this coroutine runs.
        val item = store.outbox().firstOrNull { it.name == name } ?: return
        val ring = secrets.ring() ?: return
        val key = ring.key(CoeditPurpose.FRAME, ring.epoch) ?: return
        val box = CoeditCrypto.seal(item.frame, key, frameContext(ring.epoch))
        val seq = relay.postFrame(state.project, state.device, ring.epoch, box)
        inFlight.remove(name)
        store.dequeue(name)
        reach(seq)
        persist()
        updateStatus()
    }

    suspend fun uploadCheckpoint() {
        val ring = secrets.ring() ?: return
        val key = ring.key(CoeditPurpose.CHECKPOINT, ring.epoch) ?: return
        val entries = docs.saved().map { (id, data) -> CoeditFrame.Entry(CoeditID.bytes(id)!!, data) }
        // Sorting by document makes the encoded frame independent of the order in which saved()
        // returns entries.
        val frame = CoeditFrame(entries.sortedWith(CoeditFrame.Entry.byDoc))
        val box = CoeditCrypto.seal(
            frame.encoded(),
            key,
            CoeditCrypto.context("checkpoint", state.project, ring.epoch.toString()),
        )
        relay.putCheckpoint(state.project, state.seq, ring.epoch, box)
        // Only the owner collects blobs, after the checkpoint has been stored.
        if (!isOwner) {
            return
        }
        collectBlobs()
    }

    /** Deletes relay blobs that no file has referenced for more than a day. */
    private suspend fun collectBlobs() {
        val used = docs.files.mapNotNull { (it.kind as? CoeditDocuments.Kind.Blob)?.blob?.name }.toSet()
        val now = Instant.now().epochSecond
        val orphans = state.orphans.toMutableMap()
        for (name in relay.blobs(state.project)) {
            if (name in used) {
                continue
            }
            val since = orphans[name]
            // A blob is deleted only on a later pass, once more than 86400 seconds have passed
            // since it was first seen unused.
            if (since != null && now - since > 86400L) {
                relay.deleteBlob(state.project, name)
                orphans.remove(name)
            } else if (since == null) {
                orphans[name] = now
            }
        }
        // Blobs referenced again lose their timestamp, so their countdown restarts from zero.
        state = state.copy(orphans = orphans.filterKeys { it !in used })
        persist()
    }

    /**
     * Example: with the watermark at 5 and 7 already held, reaching 6 removes 6 and 7 and moves
     * the watermark to 7. Sequences at or below the watermark are ignored.
     */
    private fun reach(seq: Int) {
        if (seq <= state.seq) return
        reached.add(seq)
        var top = state.seq
        while (top + 1 in reached) {
            reached.remove(++top)
        }
        if (top != state.seq) state = state.copy(seq = top)
    }

    /** The AEAD context for frames of this epoch, binding project and epoch. */
    private fun frameContext(epoch: Int): String =
        CoeditCrypto.context("frame", state.project, epoch.toString())

    /** Open a sealed box with the key for this purpose and epoch. */
    private fun open(box: ByteArray, purpose: CoeditPurpose, epoch: Int): ByteArray =
        CoeditCrypto.open(
            box,
            secrets.ring()?.key(purpose, epoch) ?: throw RelayError(0, "no_key"),
            CoeditCrypto.context(purpose.wire, state.project, epoch.toString()),
        )

    /** Decrypt and apply a batch of frames. */
    internal suspend fun receive(frames: List<Incoming>) {
        // This runs once per batch, even when every frame is already below the watermark.
        beforeRemote()
        var applied = CoeditDocuments.Applied()
        for (incoming in frames) {
            if (incoming.seq <= state.seq) continue
            // An epoch with no key triggers a state refresh first. If the key is still absent,
            // open throws no_key. Earlier frames stay applied and stored, but materialize and
            // persist are skipped.
            if (secrets.ring()?.keys?.get(incoming.epoch) == null) {
                refreshState()
            }
            val frame = CoeditFrame.decode(
                open(incoming.data, CoeditPurpose.FRAME, incoming.epoch)
            )
            for (entry in frame.entries) {
                applied += docs.apply(entry)
                store.append(entry.data, entry.doc)
            }
            // Count the frame only once its entries are in the store.
            reach(incoming.seq)
        }
        materialize(applied, all = false)
        persist()
    }

    /**
     * Reflects changed logical files onto disk, fetches added blobs, and removes files this
     * engine wrote that are no longer in the project. [all] writes every file, not only the
     * ones the applied entries changed.
     */
    private fun materialize(applied: CoeditDocuments.Applied, all: Boolean) {
        val resolved = resolved
        val touched = mutableSetOf<String>()
        for (file in docs.files) {
            val relative = resolved[file.id] ?: continue
            // Current bytes on disk, if readable, and their sha.
            val stale = runCatching { File(folder, relative).readBytes() }.getOrNull()
            val staleSha = stale?.let(ProjectSnapshot::sha256)
            when (val kind = file.kind) {
                CoeditDocuments.Kind.Text -> {
                    if (!all && !applied.tree && file.id !in applied.texts) continue
                    // The file changed on disk since it was last written here: fold that edit
                    // into the document and send it.
                    if (stale != null && staleSha != written(relative)) {
                        val adopted = runCatching { docs.setText(file.id, stale.decodeToString()) }.getOrNull()
                        // The local edit is sent before the document is written back, so it is not
                        // lost.
                        if (adopted != null) send(listOf(adopted))
                    }
                    val content = docs.text(file.id).orEmpty().toByteArray()
                    val sha = ProjectSnapshot.sha256(content)
                    // Only files whose bytes actually differ are rewritten and reported as
                    // touched.
                    if (staleSha != sha) {
                        runCatching { CoeditFolder.write(content, relative, folder) }
                        touched += relative
                    }
                    // This records the document's sha, so a later pass can tell whether the disk
                    // was edited outside this engine.
                    setWritten(relative, sha)
                }

                is CoeditDocuments.Kind.Blob -> {
                    // A blob already correct on disk is recorded as written even when the tree did
                    // not change.
                    if (staleSha == kind.blob.sha256) { setWritten(relative, kind.blob.sha256); continue }
                    if (!all && !applied.tree) continue
                    // Never overwrite a file that differs from what was last written here.
                    if (staleSha != null && staleSha != written(relative)) continue
                    scope.launch { fetch(kind.blob, relative) }
                }
            }
        }
        if (all || applied.tree) {
            // Paths are compared by identity, the same key the written map uses.
            val live = resolved.values.map(CoeditPaths::identity).toHashSet()
            // The loop walks the map read once at its start, so reassigning state inside it does
            // not disturb the iteration.
            for ((relative, sha) in state.written) {
                if (CoeditPaths.identity(relative) in live) continue
                val bytes = runCatching { File(folder, relative).readBytes() }.getOrNull()
                // A file is deleted only if its bytes still match what was last written here. A
                // file edited locally stays on disk, but its tracking is dropped either way.
                if (bytes?.let(ProjectSnapshot::sha256) == sha) {
                    CoeditFolder.remove(relative, folder)
                    touched += relative
                }
                state = state.copy(written = state.written - relative)
            }
        }
        if (touched.isNotEmpty()) changed(touched)
    }

    /** Fetch, decrypt, and write one blob; a failure is reported as a problem. */
    private suspend fun fetch(blob: CoeditDocuments.Blob, relative: String) {
            try {
                val box = relay.blob(state.project, blob.name) ?: return
                val key = secrets.ring()?.key(CoeditPurpose.BLOB, blob.epoch) ?: return
                val context = CoeditBlobs.context(state.project, blob.epoch, blob.name)
                val data = CoeditCrypto.open(box, key, context)
                // A blob whose decrypted sha does not match is dropped without being written or
                // reported.
                if (ProjectSnapshot.sha256(data) != blob.sha256) return
                CoeditFolder.write(data, relative, folder)
                setWritten(relative, blob.sha256)
                persist()
                changed(setOf(relative))
            } catch (e: Exception) {
                // Cancellation must propagate rather than be reported as a relay problem.
                if (e is CancellationException) throw e
                problem.value = e as? RelayError ?: RelayError(0, "blob")
            }
    }

    private fun written(relative: String): String? = state.written[CoeditPaths.identity(relative)]

    private fun setWritten(relative: String, sha: String?) {
        val key = CoeditPaths.identity(relative)
        state = state.copy(
            written = if (sha == null) state.written - key else state.written + (key to sha)
        )
    }

    private fun persist() {
        // A failed save is ignored. The state stays in memory.
        runCatching { store.save(state) }
    }

    private fun persistSecrets() {
        secretStore.save(secrets, state.project)
    }

    private fun compactIfLarge() {
        // Compact once the stored documents exceed 256 KiB.
        if (store.documentBytes <= 262_144L) return
        docs.dropUnused()
        runCatching { store.replaceDocuments(docs.saved()) }
    }
}
