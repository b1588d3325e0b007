package com.bradania.latex.core.coedit

import com.bradania.latex.core.removeWithEmptyFolders
import com.bradania.latex.core.writeWhole
import java.io.File
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Reading and materialising a folder's shared files: rooted relative paths, each with its role. */
object CoeditFolder {
    class Item(val role: CoeditPaths.Role, val data: ByteArray)

    /**
     * Scan [dir], keeping syncable files (via [CoeditPaths]) keyed by their POSIX path relative to
     * the folder. Skips hidden files/dirs (`.obsidian`, `.git`, …) and symlinks.
     */
    fun scan(dir: File): Map<String, Item> {
        val out = mutableMapOf<String, Item>()
        val root = dir.toPath()
        /**
         * A missing path or a plain file yields an empty map rather than an error.
         */
        if (!dir.isDirectory) return out
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            // The root is exempt, so scanning a folder whose own name starts with "." still works.
            override fun preVisitDirectory(d: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (d != root && d.fileName.toString().startsWith(".")) FileVisitResult.SKIP_SUBTREE
                else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Joining the name elements with "/" gives the same key on every platform, e.g.
                // "ch1/intro.tex".
                val rel = root.relativize(file).joinToString("/")
                // walkFileTree doesn't follow links, so symlinks arrive with isRegularFile false
                // and are dropped. Ignored paths are rejected before any bytes are read.
                if (!file.fileName.toString().startsWith(".") && attrs.isRegularFile
                    && CoeditPaths.role(rel) != CoeditPaths.Role.IGNORED
                ) {
                    // A read failure skips the file instead of aborting the scan.
                    runCatching { Files.readAllBytes(file) }.getOrNull()?.let { data ->
                        out[rel] = Item(CoeditPaths.role(rel, data), data)
                    }
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: java.io.IOException): FileVisitResult =
                FileVisitResult.CONTINUE // unreadable file / vanished mid-walk: skip
        })
        return out
    }

    /**
     * Write [data] to a folder-relative POSIX [path], creating intermediate directories. Paths that
     * resolve outside [dir] are skipped.
     */
    fun write(data: ByteArray, path: String, dir: File) {
        if (!staysInside(path, dir)) return
        val target = File(dir, path)
        target.parentFile?.mkdirs()
        writeWhole(target, data)
    }

    /**
     * Delete the folder-relative POSIX file [path], pruning now-empty directories. Paths that
     * resolve outside [dir] are skipped.
     */
    fun remove(path: String, dir: File) {
        if (!staysInside(path, dir)) return
        removeWithEmptyFolders(File(dir, path), dir)
    }

    /** Whether the folder-relative [path] resolves to an entry strictly inside [dir]. */
    private fun staysInside(path: String, dir: File): Boolean {
        // Canonical paths resolve ".." and symlinks, so "../x" or a linked directory pointing
        // elsewhere is caught.
        val base = dir.absoluteFile.canonicalFile.toPath()
        val target = File(dir, path).absoluteFile.canonicalFile.toPath()
        // Path.startsWith compares whole name elements, so "/a/bc" isn't inside "/a/b". Excluding
        // base rejects "" or ".", which would make write or remove act on dir itself.
        return target != base && target.startsWith(base)
    }
}
