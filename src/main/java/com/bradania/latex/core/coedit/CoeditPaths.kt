package com.bradania.latex.core.coedit

import com.bradania.latex.core.BuildFiles
import com.bradania.latex.core.utf8OrNull
import java.text.Normalizer

/**
 * Path policy: file roles, the 4 MiB cap for text, and the NFC-normalized, lowercased
 * path identity used for collision resolution.
 */
object CoeditPaths {
    val textExtensions: Set<String> = setOf(
        "tex", "bib", "sty", "cls", "bst", "txt", "md",
        "ltx", "dtx", "ins", "cfg", "def", "bbx", "cbx",
    )

    const val MAX_TEXT: Int = 4 * 1024 * 1024

    enum class Role(val wire: String) {
        TEXT("text"), BLOB("blob"), IGNORED("ignored"),
    }

    fun role(path: String): Role {
        val parts = path.split('/').filter { it.isNotEmpty() }
        val name = parts.lastOrNull()
        // Empty paths and any dot-prefixed segment, such as a hidden directory, are ignored.
        // Doubled slashes add no segment.
        if (name == null || parts.any { it.startsWith(".") }) return Role.IGNORED
        val lower = name.lowercase()
        if (BuildFiles.matches(lower)) return Role.IGNORED
        // No dot gives "", which is not a text extension, so the file is BLOB.
        val ext = lower.substringAfterLast('.', "")
        return if (ext in textExtensions) Role.TEXT else Role.BLOB
    }

    /** Extension-based, then the content check (text only if valid UTF-8 and at most 4 MiB). */
    fun role(path: String, data: ByteArray): Role {
        val base = role(path)
        if (base != Role.TEXT) return base
        // Text extension alone isn't enough: over 4 MiB or invalid UTF-8 falls back to BLOB.
        return if (data.size <= MAX_TEXT && utf8OrNull(data) != null) Role.TEXT else Role.BLOB
    }

    /** Canonical identity: NFC normalization. */
    fun identity(path: String): String = Normalizer.normalize(path, Normalizer.Form.NFC)

    /**
     * Normalized again because lowercasing can leave a string that is not in NFC.
     */
    fun folded(path: String): String = identity(identity(path).lowercase())

    /**
     * Deterministic collision resolution over (id, path) pairs: among files whose folded
     * paths collide, the one with the smallest id keeps its path; the others, in id order,
     * are renamed to `name (2).ext`, `(3)`, …. Returns id → path.
     */
    fun resolve(files: List<Pair<String, String>>): Map<String, String> {
        val used = HashSet<String>()
        val result = LinkedHashMap<String, String>()
        // Winners are claimed before any renaming, so a renamed file never takes a path a winner
        // owns. Example: "a (2).tex" already exists, so a loser of "a.tex" becomes "a (3).tex".
        for ((_, group) in files.groupBy { folded(it.second) }) {
            // Ids are compared as strings.
            val winner = group.minBy { it.first }
            result[winner.first] = winner.second
            used += folded(winner.second)
        }
        for ((_, group) in files.groupBy { folded(it.second) }
            .entries.sortedWith { a, b -> byCodePoints.compare(a.key, b.key) }) {
            for ((id, path) in group.sortedBy { it.first }.drop(1)) {
                var n = 2
                var candidate = numbered(path, n)
                while (folded(candidate) in used) candidate = numbered(path, ++n)
                result[id] = candidate
                used += folded(candidate)
            }
        }
        return result
    }

    /**
     * "d/a.tex" gives "d/a (2).tex". ".rc" and "x.d/f" have no extension after the last slash, so
     * they give ".rc (2)" and "x.d/f (2)".
     */
    internal fun numbered(path: String, n: Int): String {
        val slash = path.lastIndexOf('/') + 1
        val dot = path.lastIndexOf('.')
        return if (dot > slash) "${path.substring(0, dot)} ($n)${path.substring(dot)}"
        else "$path ($n)"
    }

    // Orders by Unicode code point rather than by UTF-16 code unit.
    private val byCodePoints: Comparator<String> = Comparator { a, b ->
        val ca = a.codePoints().toArray()
        // UTF-16 order puts U+1F600, stored as surrogates, before U+FF01; code-point order puts it
        // after.
        val cb = b.codePoints().toArray()
        for (i in 0 until minOf(ca.size, cb.size)) {
            if (ca[i] != cb[i]) return@Comparator ca[i].compareTo(cb[i])
        }
        ca.size.compareTo(cb.size)
    }
}
