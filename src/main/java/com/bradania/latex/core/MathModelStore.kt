/*
 * Installs a pinned math model under root: the manifest's SHA-256 must match the pin, then each
 * listed file is fetched in ranged chunks into a "<id>.partial" directory and checked against its
 * own digest. After every file and the manifest are written, the partial directory is renamed to
 * root/<id> and every other entry under root is deleted. getInstalled treats that folder as ready
 * only if its manifest digest matches the pin and each listed file has its listed size. The
 * companion's complete check is shared with development, which accepts a local folder without any
 * digest check.
 */
package com.bradania.latex.core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Downloads the pinned model by digest and owns its lifecycle. */
class MathModelStore(
    val root: File,
    val pin: MathModelPin,
    private val fetch: MathModelFetching,
) {
    /** The installed model directory, or null when a first use must download. */
    fun getInstalled(): File? {
        val folder = root.resolve(pin.id)
        val manifestData = runCatching { folder.resolve("manifest.json").readBytes() }
            .getOrNull() ?: return null
        // Hashing before decoding rejects any manifest but the pinned one before it is parsed; the
        // model files themselves are only size-checked here, not re-hashed.
        if (ProjectSnapshot.sha256(manifestData) != pin.manifestSha256) return null
        val manifest =
            runCatching { MathModelManifest.decode(manifestData) }.getOrNull() ?: return null
        return if (complete(manifest, folder)) folder else null
    }

    /** Downloads and assembles the model, resuming after an interruption. */
    suspend fun install(progress: (Double) -> Unit) =
        withContext(Dispatchers.IO) {
            if (getInstalled() != null) {
                progress(1.0)
                return@withContext
            }

            val manifestData = fetch.data("${pin.folderUrl}manifest.json", null)
            if (ProjectSnapshot.sha256(manifestData) != pin.manifestSha256) {
                throw MathModelManifest.Problem(
                    MathModelManifest.Problem.Kind.DIGEST_MISMATCH, "manifest.json"
                )
            }
            val manifest = MathModelManifest.decode(manifestData)
            if (manifest.id != pin.id || manifest.runtime != pin.runtime) {
                throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.WRONG_MODEL, manifest.id)
            }

            val partial = root.resolve("${pin.id}.partial")
            // With a declared total of zero, total becomes 1 so the progress fraction stays
            // finite.
            val total = manifest.totalSize.coerceAtLeast(1L)
            var done = 0L
            for (file in manifest.files) {
                val target = partial.resolve(file.path)
                target.parentFile.mkdirs()
                // Progress is cumulative across files: with files of 10 and 30 bytes, 5 bytes into
                // the second reports (10 + 5) / 40 = 0.375.
                download(file, target) { have -> progress((done + have) / total.toDouble()) }
                done += file.size
            }
            partial.resolve("manifest.json").writeBytes(manifestData)

            val folder = root.resolve(pin.id)
            // The old folder is cleared first so the rename does not target an existing directory.
            folder.deleteRecursively()
            if (!partial.renameTo(folder)) {
                throw IOException("could not move ${partial.name} into place")
            }
            // Drop every other entry under root.
            root.listFiles().orEmpty().filter { it.name != pin.id }.forEach { it.deleteRecursively() }
            progress(1.0)
        }

    private suspend fun download(file: MathModelManifest.File, target: File,
                                 progress: (Long) -> Unit) {
        // Bytes already on disk are kept to resume from, but a file longer than declared cannot be
        // a prefix of it.
        if (target.length() > file.size) target.delete() // stale larger partial: start over
        val digest = MessageDigest.getInstance("SHA-256")
        RandomAccessFile(target, "rw").use { out ->
            val buffer = ByteArray(1024 * 1024)
            while (true) {
                // Existing bytes are read back to seed the digest so the final hash covers the
                // whole file, and this leaves the file pointer at the end so new writes append.
                val n = out.read(buffer)
                if (n <= 0) break
                digest.update(buffer, 0, n)
            }
            var have = out.length()
            val remote = pin.folderUrl + file.path
            while (have < file.size) {
                currentCoroutineContext().ensureActive()
                // For a 20 MiB file starting at 0, the first request is 0 until 8 MiB and the last
                // is 16 MiB until 20 MiB.
                val range = have until minOf(have + CHUNK, file.size)
                val data = fetch.data(remote, range)
                // An empty reply would loop forever, and an overlong one would overrun the
                // declared size.
                if (data.isEmpty() || have + data.size > file.size) {
                    throw IOException("${file.path}: the server sent ${data.size} bytes")
                }
                out.write(data)
                digest.update(data)
                have += data.size
                progress(have)
            }
        }
        if (digest.digest().hex() != file.sha256) {
            // Deleting the bad file makes the next install fetch it from zero instead of resuming
            // corrupt bytes.
            target.delete()
            throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.DIGEST_MISMATCH, file.path)
        }
    }

    /** Removes the model and every partial download. */
    fun remove() {
        // This clears all of root, not only the pinned id's folder.
        root.deleteRecursively()
    }

    companion object {
        const val CHUNK = 8L * 1024 * 1024 // bytes requested per range fetch

        /** A model directory copied from outside the app. */
        fun development(folder: File, runtime: String): File {
            val data = runCatching { folder.resolve("manifest.json").readBytes() }
                .getOrElse { throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.UNREADABLE) }
            val manifest = MathModelManifest.decode(data)
            if (manifest.runtime != runtime) {
                throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.WRONG_MODEL, manifest.id)
            }
            if (!complete(manifest, folder)) {
                throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.SIZE_MISMATCH, folder.path)
            }
            return folder
        }

        private fun complete(manifest: MathModelManifest, folder: File) = manifest.files.all {
            val f = folder.resolve(it.path)
            // A missing path fails through isFile even when its declared size is 0.
            f.length() == it.size && f.isFile
        }
    }
}
