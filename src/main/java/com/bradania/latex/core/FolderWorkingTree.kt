package com.bradania.latex.core

import java.io.File

/**
 * [GitWorkingTree] over a plain local folder. Paths are relative to
 * [root]; an unsafe path is refused as an error carrying the path.
 */
class FolderWorkingTree(val root: File) : GitWorkingTree {

    /**
     * Unlike the other members, an unsafe path reads as absent instead of throwing.
     */
    override fun exists(path: String) = runCatching { file(path).exists() }.getOrDefault(false)
    override fun read(path: String): ByteArray? = file(path).takeIf { it.isFile }?.readBytes()

    override fun write(path: String, data: ByteArray, executable: Boolean) {
        val f = file(path)
        f.parentFile.mkdirs()
        writeWhole(f, data)
        f.setExecutable(executable, false)
    }

    // Prune the directories the path empties.
    override fun remove(path: String) = removeWithEmptyFolders(file(path), root)

    /**
     * Every member goes through here, so an unsafe path throws before anything touches the disk.
     */
    private fun file(path: String) =
        if (GitPath.isSafe(path)) File(root, path) else throw GitError.UnsafePath(path)
}
