package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CoeditProject private constructor(
    private var secrets: CoeditSecrets,
    private val docs: CoeditDocuments,
    private val store: CoeditStore,
    private val relay: CoeditRelay,
    private val scope: CoroutineScope,
    private var state: CoeditState,
) {
    private var socket: RelaySocket? = null
    private var ready: Boolean = false
    private val inFlight: MutableSet<String> = mutableSetOf()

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
        if (!isOwner()) {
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
}
