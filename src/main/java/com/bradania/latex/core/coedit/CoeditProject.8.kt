package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import kotlinx.coroutines.CoroutineScope

/**
 * Ties one project's local state, secrets, documents and store to the relay. State and secrets are
 * reassignable; everything else is fixed at construction.
 */
class CoeditProject private constructor(
    state: CoeditState,
    secrets: CoeditSecrets,
    private val docs: CoeditDocuments,
    private val folder: java.io.File,
    internal val store: CoeditStore,
    private val secretStore: CoeditSecretStore,
    private val relay: CoeditRelay,
    private val ticketKeys: List<CoeditTicket.Key>,
    private val scope: CoroutineScope,
) {
    private var state: CoeditState = state
    private var secrets: CoeditSecrets = secrets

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

        /** Create a project on the relay. The owner scans the folder as baseline and uploads it. */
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
        ): CoeditProject {
            val projectID = CoeditID.make()
            val deviceID = CoeditID.make()
            val owner = P256Key.generate()
            // The device identity and the owner key are separate keys. The owner's raw key is
            // stored base64url-encoded, and the keyring starts from its public key.
            val secrets = CoeditSecrets(identity = P256Key.generate()).copy(ownerKey = Base64URL.encode(owner.raw))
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
            val secrets = CoeditSecrets(identity = key).copy(invites = mapOf(invite.invite to Base64URL.encode(invite.secret)))
            val sealed = invite.sealRequest(CoeditJoinRequest(key.publicKey, email, ticket), deviceID)
            // Nothing is stored locally until the relay accepts the join request.
            relay.join(invite.project, invite.invite, deviceID, sealed)
            val state = CoeditState(invite.project, deviceID, CoeditState.Role.PENDING, meta.name, account, email, folderRecord, ownerKey, invite.invite)
            val p = CoeditProject(state, secrets, CoeditDocuments.empty(), folder, CoeditStore(root, invite.project), secretStore, relay, ticketKeys, scope)
            p.persistSecrets(); p.persist()
            return p
        }
    }

}
