package com.bradania.latex.core

import kotlinx.serialization.Serializable

/**
 * Describes the files a model consists of, each with its relative path,
 * size and SHA-256 digest.
 */
@Serializable
data class MathModelManifest(
    val format: Int,
    val id: String,
    val runtime: String,
    val source: String,
    val licence: String,
    val files: List<File>,
) {
    @Serializable
    data class File(val path: String, val size: Long, val sha256: String)

    /**
     * The message is the kind, a space, then the detail, e.g. "UNSAFE_PATH ../a".
     */
    class Problem(val kind: Kind, val detail: String = "") : Exception("$kind $detail") {
        enum class Kind { UNREADABLE, UNKNOWN_FORMAT, UNSAFE_PATH, DIGEST_MISMATCH, SIZE_MISMATCH, WRONG_MODEL }
    }

    /**
     * Sums declared sizes only; an empty file list gives 0.
     */
    val totalSize: Long get() = files.sumOf { it.size }

    companion object {
        /** Parse and validate: structure, format version, paths, sizes and digests. Throws [Problem]. */
        fun decode(data: ByteArray): MathModelManifest {
            val manifest = runCatching {
                tolerantJson.decodeFromString(serializer(), data.decodeToString())
            }.getOrElse { throw Problem(Problem.Kind.UNREADABLE) }
            // Only format 1 is accepted.
            if (manifest.format != 1) throw Problem(Problem.Kind.UNKNOWN_FORMAT, manifest.format.toString())
            for (file in manifest.files) {
                if (!isSafe(file.path)) throw Problem(Problem.Kind.UNSAFE_PATH, file.path)
                // A digest must be exactly 64 hex characters in either case, and a size must not
                // be negative; malformed entries count as UNREADABLE.
                if (file.size < 0 || file.sha256.length != 64 || file.sha256.any { it !in "0123456789abcdefABCDEF" })
                    throw Problem(Problem.Kind.UNREADABLE, file.path)
            }
            return manifest
        }

        /** Relative, slash-separated, no backslashes and no empty, `.` or `..` segments. */
        internal fun isSafe(path: String): Boolean =
            path.isNotEmpty() && !path.startsWith("/") && !path.contains('\\') &&
                path.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
    }
}
