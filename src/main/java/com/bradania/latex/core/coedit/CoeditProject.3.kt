package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow

class CoeditProject {

    private var secrets: CoeditSecrets
    private val docs: CoeditDocuments
    private val store: CoeditStore
    private val relay: CoeditRelay
    private var state: CoeditState

    /** What the UI observes. */
    private val _relayState = MutableStateFlow<RelayState?>(null)
    private val problem = MutableStateFlow<RelayError?>(null)

    /** Sequence positions reached. */
    private val reached = mutableSetOf<Int>()

    /** Keeps a second rotation from starting while one is running. */
    private var rotating = false

    /** Called before remote changes are applied to the documents. */
    var beforeRemote: () -> Unit = {}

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
        if (s.rotationNeeded && isOwner() && !rotating) {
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
        if (!isOwner() || ring == null) throw RelayError(403, "not_owner")
        val inv = CoeditInvite.make(state.project)
        val meta = CoeditInviteMeta(
            ownerName = state.name,
            ownerEmail = state.email,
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
        val s = Base64URL.decode(b64) ?: return null
        return CoeditInvite(state.project, invite, s).link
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
            ring = ring,
            project = state.project,
            device = request.device,
            agreementKey = request.deviceKey,
            ownerSeed = owner,
        )
        val cert = CoeditDeviceCert.make(
            project = state.project,
            device = request.device,
            account = request.account,
            agreementKey = request.deviceKey,
            ownerSeed = owner,
        )
        relay.approve(
            state.project, request.device, request.account,
            Base64URL.encode(request.deviceKey), cert, envelope,
        )
        // The e-mail is recorded only after the relay accepted the approval.
        send(listOf(docs.setPerson(request.device, request.email)))
        refreshState()
    }
}
