package com.bradania.latex.core.coedit

import com.bradania.latex.core.ProjectSnapshot
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class CoeditProject(
    private var secrets: CoeditSecrets,
    private val folder: File,
    private val store: CoeditStore,
    private val relay: CoeditRelay,
    var state: CoeditState,
) {
    private val documents = CoeditDocuments()
    private val problem = MutableStateFlow<RelayError?>(null)
    private var ready = false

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
                documents.setText(file, text)?.let { send(listOf(it)) }
            } else {
                send(documents.addText(path, text))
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
        send(listOf(documents.setMain(path)))
    }

    suspend fun scan(online: Boolean? = null) {
        if (state.role == CoeditState.Role.PENDING || state.ended) return
        val connected = online ?: ready
        val files = CoeditFolder.scan(folder)
        // Path identity -> document id.
        val identities = resolved.entries.associate { (id, path) -> CoeditPaths.identity(path) to id }
        val storedFiles = documents.files.associateBy(CoeditDocuments.File::id)
        val entries = mutableListOf<CoeditFrame.Entry>()
        // Sorting by path gives the entries a fixed order.
        files.toSortedMap().forEach { (path, file) ->
            val sha = ProjectSnapshot.sha256(file.data)
            if (written(path) == sha) return@forEach
            val stored = identities[CoeditPaths.identity(path)]?.let(storedFiles::get)
            val kind = stored?.kind
            when {
                file.role == CoeditPaths.Role.TEXT && kind is CoeditDocuments.Kind.Text -> {
                    documents.setText(stored.id, file.data.decodeToString())?.let(entries::add)
                }

                file.role == CoeditPaths.Role.TEXT && kind == null -> {
                    entries += documents.addText(path, file.data.decodeToString())
                }

                // The path now holds text but was stored as a blob, so the old document is removed
                // and a new text document is added.
                file.role == CoeditPaths.Role.TEXT -> {
                    entries += documents.remove(stored.id)
                    entries += documents.addText(path, file.data.decodeToString())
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
                            entries += documents.remove(stored.id)
                            null
                        }

                        null -> null
                    }
                    val blob = upload(file.data, sha)
                    entries += documents.putBlob(path, blob, replacing)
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
                entries += documents.remove(file)
            }
            state = state.copy(written = state.written - path)
        }
        send(entries)
        persist()
    }

    private val resolved: Map<String, String>
        get() = CoeditPaths.resolve(documents.files.map { it.id to it.path })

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
        documents.files.firstNotNullOfOrNull { file ->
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

}
