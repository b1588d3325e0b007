package com.bradania.latex.core

import java.io.File

/**
 * Constants and helpers for the Git project files.
 */
object GitProjectFiles {
    /** The files one device owns; excluded from sync. */
    val IGNORE_RULES = listOf("/.bradania-latex.json", "/.bradania-latex/")
    const val GITIGNORE_ASKED_KEY = "bradania.gitignoreAsked"
    const val ACCOUNT_KEY = "bradania.account"

    fun isDeviceLocal(path: String): Boolean =
        path == ".bradania-latex.json" || path.startsWith(".bradania-latex/")

    /**
     * Keeps the device-local files out of every status through
     * .git/info/exclude, which is never committed.
     */
    fun excludeDeviceFiles(gitDirectory: File) {
        val exclude = File(gitDirectory, "info/exclude")
        val current = if (exclude.isFile) exclude.readText() else ""
        // When no rule is missing, the file is left untouched.
        val updated = adding(current) ?: return
        // A fresh repository may lack the info directory.
        exclude.parentFile?.mkdirs()
        writeWhole(exclude, updated)
    }

    /** The .gitignore text with the device-local rules added, or null when none are missing. */
    fun gitignoreAdding(current: ByteArray?): String? {
        val text = current?.let { String(it, Charsets.UTF_8) } ?: ""
        return adding(text)
    }

    /** The pure core of excludeDeviceFiles and gitignoreAdding. */
    internal fun adding(text: String): String? {
        // Only whole trimmed lines count, so a rule inside a comment or a longer pattern does not
        // match.
        val lines = text.lines().map { it.trim() }.toSet()
        val missing = IGNORE_RULES.filter { rule ->
            val bare = rule.drop(1)  // also accept the forms without the leading or trailing slash
            // For "/.bradania-latex/" this accepts "/.bradania-latex/", ".bradania-latex/",
            // "/.bradania-latex" and ".bradania-latex".
            val variants = listOf(rule, bare, rule.dropLast(1), bare.dropLast(1))
            variants.none { lines.contains(it) }
        }
        if (missing.isEmpty()) return null
        // Ensures the appended block starts on its own line.
        val lead = if (text.isNotEmpty() && !text.endsWith("\n")) "$text\n" else text
        return lead + "# Bradania for LaTeX: each device's own settings and notes\n" +
            missing.joinToString("\n") + "\n"
    }

    /**
     * The commit subject: the verb and up to three names as
     * "<paths> and <last>", else a count.
     */
    fun message(changes: List<GitChange>): String {
        val kinds = changes.map { it.kind }.toSet()
        // An empty list gives an empty set and so "Update".
        val verb = when (kinds) {
            setOf(GitChange.Kind.ADDED) -> "Add"
            setOf(GitChange.Kind.DELETED) -> "Delete"
            else -> "Update"  // mixed or modified-led
        }
        // Sorted so the subject doesn't depend on the input order.
        val paths = changes.map { it.path }.sorted()
        if (paths.isEmpty()) return verb
        if (paths.size <= 3) {
            val list = if (paths.size == 1) paths[0]
                else "${paths.dropLast(1).joinToString(", ")} and ${paths.last()}"
            // Length counts code points.
            val short = "$verb $list"
            // For example "Update a.tex, b.tex and c.tex"; past 72 code points it falls back to a
            // count.
            if (short.codePointCount(0, short.length) <= 72) return short
        }
        return if (paths.size == 1) "$verb 1 file" else "$verb ${paths.size} files"
    }

    fun mergeMessage(branch: String): String = "Merge remote-tracking branch 'origin/$branch'"
}
