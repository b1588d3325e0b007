package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** A project you're part of — or looking to be part of. */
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
    enum class Ending {
        /** Removed from the project. */
        REMOVED,

        /** The project was deleted. */
        DELETED,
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

    private val _relayState = MutableStateFlow<RelayState?>(null)
    val relayState: StateFlow<RelayState?> = _relayState.asStateFlow()

    /** Who else is here right now. */
    private val _presence = MutableStateFlow<Map<String, CoeditPresence>>(emptyMap())
    val presence: StateFlow<Map<String, CoeditPresence>> = _presence.asStateFlow()

    val problem = MutableStateFlow<RelayError?>(null)

    private var socket: RelaySocket? = null
    private var sink: Channel<RelaySocketEvent>? = null
    private var ready = false
    private val inFlight = mutableSetOf<String>()
    private var retry: Job? = null
    private var attempts = 0
    private var lastPresence: Pair<CoeditPresence, Instant>? = null
    private val reached = mutableSetOf<Int>()
    private var rotating = false

    var beforeRemote: () -> Unit = {}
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

}
