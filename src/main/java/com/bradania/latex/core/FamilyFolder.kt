package com.bradania.latex.core

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.FileAttribute
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One edition's footprint in the shared family folder.
 * Writes are best-effort and exception-quiet; `location` only names
 * the folder and `writeApp` never touches the license `owner` holds.
 */
class FamilyFolder(val dir: File) {

    fun appFile(edition: String): File = File(dir, "app-$edition.json")
    fun ownerFile(edition: String): File = File(dir, "owner-$edition.license")

    /** Mark this edition installed. Never writes a license. */
    fun writeApp(edition: String, version: String, now: Instant = Instant.now()) {
        val json = buildJsonObject {
            put("edition", edition)
            put("version", version)
            put("writtenAt", now.toString())
        }.toString()
        write(appFile(edition), json, privateMode = false)
    }

    /** Mirror this edition's on-disk license into the folder (only
     *  rewrite on change), or withdraw our own if the license went
     *  away. Best-effort like `writeApp`. */
    fun syncOwner(edition: String, license: String?) {
        val file = ownerFile(edition)
        if (license == null) {
            // Only this edition's own mirror is removed; a failed delete is ignored like any other
            // write failure.
            if (file.exists()) file.delete()
            return
        }
        // Skips the write when the mirrored text already equals the license exactly; a file that
        // cannot be read counts as different and is rewritten.
        if (file.isFile &&
            runCatching { file.readText() }.getOrNull() == license) return
        write(file, license, privateMode = true)
    }

    /** Every OTHER edition's mirrored license, best-first by [order]
     *  (unlisted last, then lexicographic). Unreadable or empty
     *  licenses are skipped. */
    fun otherOwnerLicenses(
        current: String,
        order: List<String> = OTHER_EDITIONS.map { it.id },
    ): List<String> {
        // Editions missing from order rank after every listed one, then by name. Example: order
        // [b, a] with files for a, b, c gives b, a, c.
        val rank = { e: String -> order.indexOf(e).let { if (it < 0) Int.MAX_VALUE else it } }
        return otherEditions(OWNER, current)
            .sortedWith(compareBy({ rank(it) }, { it }))
            .mapNotNull {
                // A file that fails to read or trims to empty is dropped without affecting the
                // rest.
                runCatching { ownerFile(it).readText().trim() }
                    .getOrNull()?.takeIf(String::isNotEmpty)
            }
    }

    /** The other editions with an installed marker, sorted. */
    fun otherApps(current: String): List<String> =
        otherEditions(APP, current).sorted()

    /**
     * A missing or unreadable folder lists as empty.
     */
    private fun otherEditions(pattern: Regex, excluding: String): List<String> =
        (dir.listFiles() ?: emptyArray()).asSequence()
            .filter { it.isFile }
            .mapNotNull { pattern.matchEntire(it.name)?.groupValues?.get(1) }
            .filter { it != excluding }
            .toList()

    private fun write(file: File, text: String, privateMode: Boolean) {
        // Best-effort: any failure is swallowed.
        runCatching {
            createDirectories()
            val perms: Array<FileAttribute<*>> =
                if (privateMode && posixPermissions()) arrayOf(posixMode("rw-------")) else emptyArray()
            writeWhole(file, text, perms)
        }
    }

    private fun createDirectories() {
        if (dir.isDirectory) return
        if (!posixPermissions()) { dir.mkdirs(); return }
        // If the private-mode create fails, plain mkdirs still tries to make the folder, without
        // those permissions.
        runCatching {
            Files.createDirectories(dir.toPath(), posixMode("rwx------"))
        }.onFailure { dir.mkdirs() } // fall back to a plain mkdirs
    }

    companion object {
        /**
         * Only ids of lowercase letters and digits are listed back; files written for other ids
         * are ignored.
         */
        private val OWNER = Regex("owner-([a-z0-9]+)\\.license")
        private val APP = Regex("app-([a-z0-9]+)\\.json")

        /**
         * The platform's shared location:
         * macOS `~/Library/Application Support/Bradania/family`;
         * Linux `$XDG_DATA_HOME/bradania/family` →
         * `~/.local/share/bradania/family`; Windows
         * `%APPDATA%\Bradania\family` → `~/AppData/Roaming/...`.
         * The folder holds the `app-*.json` / `owner-*.license` records
         * shared by every edition.
         */
        fun location(
            os: String,
            home: File,
            env: (String) -> String? = System::getenv,
        ): File = when (os) {
            "windows" -> File(
                File((env("APPDATA")?.takeIf(String::isNotBlank)
                    ?: File(home, "AppData/Roaming").path), "Bradania"),
                "family",
            )
            "macos" -> File(home, "Library/Application Support/Bradania/family")
            else -> File(
                File((env("XDG_DATA_HOME")?.takeIf(String::isNotBlank)
                    ?: File(home, ".local/share").path), "bradania"),
                "family",
            )
        }
    }
}
