package com.bradania.latex.core.coedit

import com.bradania.latex.core.ProjectSnapshot
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CoeditProject(
    private var secrets: CoeditSecrets,
    private val docs: CoeditDocuments,
    private val folder: File,
    private val store: CoeditStore,
    private val secretStore: CoeditSecretStore,
    private val relay: CoeditRelay,
    private val scope: CoroutineScope,
    private var state: CoeditState,
) {

    /** An encrypted frame from the relay, with its sequence number and the epoch it was sealed under. */
    class Incoming(val seq: Int, val epoch: Int, val data: ByteArray)

    /** The last relay problem, shown to the user. */
    private val problem = MutableStateFlow<RelayError?>(null)

    /** Receives the paths of files written or removed on disk. */
    var changed: (Set<String>) -> Unit = {}

    /** Runs before a batch of remote frames is applied. */
    var beforeRemote: () -> Unit = {}

    // Frame sequences already applied beyond the contiguous watermark. The watermark advances
    // only across a gap-free run.
    private val reached = mutableSetOf<Int>()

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
        val resolved = getResolved()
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
                val box = relay.blob(state.project, blob.name)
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
