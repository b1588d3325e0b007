/*
 * Presents a local folder as family files: edition catalogues named library-<edition>.json, an
 * inbox of JSON entries that are deleted once consumed, and named text files that can be read,
 * written or deleted. of() uses the family folder's "latex" subfolder.
 */
package com.bradania.latex.core

import java.io.File

/**
 * [FamilyFiles] over a plain local folder.
 */
class FolderFamilyFiles(val dir: File) : FamilyFiles {

    companion object {
        private val CATALOGUE = Regex("library-([a-z0-9]+)\\.json")
        fun of(familyFolder: File) = FolderFamilyFiles(familyFolder.resolve("latex"))
    }

    val inboxDir: File get() = dir.resolve("inbox")

    override fun catalogues(): List<CatalogueFile> = dir.listFiles().orEmpty()
        .filter { it.isFile }
        .mapNotNull { f ->
            val edition = CATALOGUE.matchEntire(f.name)?.groupValues?.get(1)
                ?: return@mapNotNull null
            // The version token joins modification time and length, so a change in either gives a
            // new token; a failed read yields null.
            CatalogueFile(edition, "${f.lastModified()}:${f.length()}") {
                runCatching { f.readText() }.getOrNull()
            }
        }
        .sortedBy { it.edition }

    override fun inbox(): List<InboxEntry> = inboxDir.listFiles().orEmpty()
        .filter { it.isFile && it.name.endsWith(".json") && !it.name.startsWith(".") }
        .mapNotNull { f ->
            runCatching { InboxEntry(f.name.removeSuffix(".json"), null, f.readText()) }
                .getOrNull()
        }

    override fun consume(entry: InboxEntry) {
        // Deletes only when the resolved file sits directly inside inboxDir, so an id containing
        // path separators is ignored; errors are swallowed.
        runCatching { inboxDir.resolve("${entry.id}.json") }
            .mapCatching { it.takeIf { c -> c.parentFile == inboxDir }?.delete() }
    }

    override fun read(name: String): String? =
        runCatching { dir.resolve(name).takeIf { it.isFile }?.readText() }.getOrNull()

    override fun write(name: String, text: String?) {
        val f = dir.resolve(name)
        // Null text deletes the file instead of writing.
        if (text == null) {
            f.delete()
            return
        }
        dir.mkdirs()
        writeWhole(f, text)
    }
}
