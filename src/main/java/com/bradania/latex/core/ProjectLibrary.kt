/*
 * Keeps one folder per project under root, lists those folders plus any extra directories with the
 * most recently edited first, and deletes only folders inside root. Creating from a file map and
 * importing zip bytes follow the same path: pick a free folder name with freshFolder, refuse any
 * entry whose canonical path falls outside that folder, write the bytes, then return a Project.
 */
package com.bradania.latex.core

import java.io.File

/**
 * One subfolder per project. Anything that isn't a directory and anything
 * hidden (dot-folders) is ignored.
 */
class ProjectLibrary(val root: File) {

    init {
        // Root is created up front so that listing and freshFolder work on the first run.
        root.mkdirs()
    }

    /**
     * Deduplicating by canonical path lists an extra folder that also sits under root only once.
     */
    fun projects(extra: List<File> = emptyList()): List<Project> =
        (root.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }?.toList().orEmpty() +
            extra.filter(File::isDirectory))
            .distinctBy { it.canonicalPath }
            .sortedByDescending { lastModified(it) }
            .map { Project(it) }

    /** Newest file time within two levels of [dir], else the folder's own time. */
    private fun lastModified(dir: File): Long =
        dir.walkTopDown().maxDepth(2).filter { it.isFile }.maxOfOrNull { it.lastModified() }
            ?: dir.lastModified()

    /** Next free folder name: "My Paper", then "My Paper 2"… */
    internal fun freshFolder(base: String): File {
        var name = base
        var n = 2
        // The string is built before n increments, so clashes give "Paper 2", then "Paper 3".
        while (root.resolve(name).exists()) name = "$base $n".also { n++ }
        return root.resolve(name)
    }

    fun createSample(name: String = Texts.JA.sampleName, sample: SamplePaper.Sample = SamplePaper.BUILT_IN): Project =
        create(name, sample.files, main = "main.tex")

    fun create(name: String, files: Map<String, ByteArray>, main: String?): Project {
        // Turning slashes into dashes keeps the name to one folder level, and a blank name falls
        // back to "Project".
        val base = name.trim().replace('/', '-').replace('\\', '-').ifBlank { "Project" }
        val dir = freshFolder(base)
        files.forEach { (path, data) ->
            val target = dir.resolve(path)
            // Adding the separator keeps a sibling such as "Paper 2" from passing as being inside
            // "Paper", and "../x" resolves outside the folder and throws.
            if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw ZipIO.UnsafePath(path)
            }
            target.parentFile.mkdirs()
            target.writeBytes(data)
        }
        dir.mkdirs() // an empty project still gets a folder so it shows up
        // Only main is replaced in the config that load returns for the folder, and the result is
        // saved back.
        ProjectConfig.load(dir).copy(main = main).save(dir)
        return Project(dir)
    }

    fun importZip(name: String, data: ByteArray): Project {
        val entries = ZipIO.read(data)
        // The entries "paper/main.tex" and "paper/img/a.png" give the shared root "paper", which
        // is stripped, while any top-level file such as "README" turns stripping off.
        val commonRoot = entries.map { it.path.substringBefore('/') }.toSet()
            .takeIf { it.size == 1 && entries.all { e -> '/' in e.path } }
            ?.single()
        val strip = commonRoot?.let { "$it/" }.orEmpty()
        val base = name.removeSuffix(".zip").replace('/', '-').replace('\\', '-').ifBlank { "Project" }
        val dir = freshFolder(base)
        entries.forEach { e ->
            val rel = e.path.removePrefix(strip).ifEmpty { return@forEach }
            if (rel.startsWith("__MACOSX")) return@forEach // mac zip cruft
            val target = dir.resolve(rel)
            if (!target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw ZipIO.UnsafePath(e.path)
            }
            target.parentFile.mkdirs()
            target.writeBytes(e.data)
        }
        dir.mkdirs()
        return Project(dir)
    }

    /**
     * Root itself and any path outside it return false without touching the disk.
     */
    fun delete(project: Project): Boolean =
        project.dir.canonicalPath.startsWith(root.canonicalPath + File.separator) &&
            project.dir.deleteRecursively()
}
