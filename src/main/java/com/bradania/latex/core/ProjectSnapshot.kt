/*
 * Reads a project directory into a sorted map from relative path to file bytes. It leaves out
 * hidden entries, build products, symbolic links and files that resolve outside the directory.
 * Both read and paths use the private sources walk, so they apply the same filters. read also caps
 * the combined size, and manifest turns the map into per-file SHA-256 digests.
 */
package com.bradania.latex.core

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

class ProjectSnapshot(val files: Map<String, ByteArray>) {
    class TooLarge : Exception("project too large")

    /**
     * Every file is hashed again on each access.
     */
    val manifest: Map<String, String>
        get() = files.mapValues { sha256(it.value) }

    companion object {
        fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).hex()

        fun isBuildProduct(relativePath: String, mainStem: String?): Boolean {
            val name = relativePath.substringAfterLast('/')
            if (name.startsWith(".")) return true
            if (BuildFiles.matches(name)) return true
            // The main PDF is skipped only at top level: with mainStem "thesis", "thesis.pdf" is a
            // build product but "out/thesis.pdf" is kept.
            return mainStem != null && '/' !in relativePath && name == "$mainStem.pdf"
        }

        fun read(directory: File, mainStem: String?, maxBytes: Long = 500L * 1024 * 1024): ProjectSnapshot {
            val out = sortedMapOf<String, ByteArray>()
            var total = 0L
            for ((path, file) in sources(directory, mainStem)) {
                val data = file.readBytes()
                total += data.size
                // The limit applies to the running total, so the file that crosses it has already
                // been read when TooLarge is thrown.
                if (total > maxBytes) throw TooLarge()
                out[path] = data
            }
            return ProjectSnapshot(out)
        }

        fun paths(directory: File, mainStem: String?): List<String> =
            sources(directory, mainStem).map { it.first }.sorted()

        private fun sources(directory: File, mainStem: String?): List<Pair<String, File>> {
            // The base is made canonical so the prefix check below compares canonical paths on
            // both sides.
            val base = directory.canonicalFile
            return base.walkTopDown()
                .onEnter { it == base || !it.name.startsWith(".") }
                .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) }
                .mapNotNull { file ->
                    val canonical = file.canonicalFile
                    // Skip anything that resolves outside the project directory.
                    if (!canonical.path.startsWith(base.path + File.separator)) return@mapNotNull null
                    val relative = canonical.relativeTo(base).invariantSeparatorsPath
                    if (isBuildProduct(relative, mainStem)) return@mapNotNull null
                    relative to canonical
                }
                .toList()
        }
    }
}
