package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import com.bradania.latex.core.wireJson
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class CoeditProject(
    private val relay: CoeditRelay,
    private var state: CoeditState,
    private val secretStore: CoeditSecretStore,
    private val store: CoeditStore,
) {

    private var secrets: CoeditSecrets
    private val docs: CoeditDocuments
    private val _status: MutableStateFlow<Status>
    private val _relayState: MutableStateFlow<RelayState?>
    val presence: StateFlow<Map<String, CoeditPresence>>
    private var socket: RelaySocket? = null
    private var ready = false

    /** How the relay ended the membership, worth telling the user apart. */
    enum class Ending { REMOVED, DELETED }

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
        if (!state.ended) if (isOwner()) {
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
        _status.value = Status.Ended(if (isOwner()) Ending.DELETED else Ending.REMOVED)
    }

    /** Name (or clear) this device as the coedited Git keeper. */
    fun setGitKeeper(thisDevice: Boolean) {
        send(listOf(docs.setGitKeeper(if (thisDevice) state.device else null)))
    }

    // MARK: Presence

    private var lastPresence: Pair<CoeditPresence, Instant>? = null

    /** Advertise that the user is editing [file] at [line]; throttled so minor cursor motion stays quiet. */
    fun present(file: String?, line: Int?) {
        val now = CoeditPresence(email = state.email, file = file, line = line)
        val last = lastPresence
        // Only a repeat for the same file inside presenceEvery is dropped; switching files always
        // sends at once, while line moves within one file wait out the interval.
        if (last != null && last.first.file == file && Duration.between(last.second, Instant.now()) < presenceEvery) return
        if (!ready) return
        val ring = runCatching { secrets.ring() }.getOrNull() ?: return
        val key = ring.key(CoeditPurpose.PRESENCE, ring.epoch) ?: return
        val sealed = runCatching {
            CoeditCrypto.seal(wireJson.encodeToString(now).encodeToByteArray(), key, CoeditCrypto.context("presence", state.project, ring.epoch.toString()))
        }.getOrNull() ?: return
        // The timestamp is taken only after sealing succeeds, so a failed seal does not hold back
        // the next attempt.
        lastPresence = now to Instant.now()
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
}
