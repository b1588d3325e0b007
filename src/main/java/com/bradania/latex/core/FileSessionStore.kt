/*
 * Persists one session as JSON. load turns any read or decode failure into null, and save(null)
 * deletes the file; otherwise save writes to a hidden temp file beside the target, with owner-only
 * permissions, and then hands it to moveReplacing.
 */
package com.bradania.latex.core

import java.io.File
import java.nio.file.Files
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Stores the session as a small owner-only JSON file and writes atomically. */
class FileSessionStore(
    private val file: File,
) : SessionStore {
    override fun load(): BradaniaSession? =
        runCatching {
            // A missing file also lands here and yields null.
            json.decodeFromString<BradaniaSession>(file.readText())
        }.getOrNull()

    override fun save(session: BradaniaSession?) {
        if (session == null) {
            file.delete()
            return
        }
        val dir = file.absoluteFile.parentFile
        if (!dir.isDirectory) {
            dir.mkdirs()
            ownerOnly(dir.toPath(), directory = true)
        }
        val tmp = File(dir, ".${file.name}.tmp")
        tmp.delete() // createFile refuses to overwrite a stale leftover
        if (posixPermissions()) {
            // Setting the mode at creation means the file never exists with wider permissions.
            Files.createFile(tmp.toPath(), posixMode("rw-------"))
        } else {
            Files.createFile(tmp.toPath())
            ownerOnly(tmp.toPath(), directory = false)
        }
        tmp.writeText(json.encodeToString(session))
        moveReplacing(tmp.toPath(), file.toPath())
    }
}
