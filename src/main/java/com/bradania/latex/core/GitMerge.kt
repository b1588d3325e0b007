package com.bradania.latex.core

/** The pure planning core of merging a fetched upstream into local files. */
object GitMerge {
    /**
     * One pull merge:
     *  - remote-only change            → take remote
     *  - device-local or non-regular   → skip (ours kept)
     *  - the managed bib               → skip silently (manager owns it)
     *  - ours-only change              → keep ours
     *  - identical both                → no-op
     *  - both changed differently      → text merge; a conflict entry when it fails or a side isn't text
     */
    fun plan(
        base: Map<String, GitEntry>,
        ours: Map<String, GitEntry>,
        theirs: Map<String, GitEntry>,
        managedBib: String?,
        read: (GitObjectID) -> ByteArray,
    ): Plan {
        val writes = mutableMapOf<String, File?>()
        val conflicts = mutableListOf<GitConflict>()
        // The union collapses paths shared by several sides, and sorting makes conflicts come out
        // in path order.
        val paths = (base.keys + ours.keys + theirs.keys).sorted()

        for (path in paths) {
            val b = base[path]
            val o = ours[path]
            val t = theirs[path]
            // Both sides agree, including both absent, so there is nothing to do whatever the base
            // was.
            if (o == t) continue
            // These skips come before the safety check, so a skipped path never throws.
            if (GitProjectFiles.isDeviceLocal(path)) continue
            if (listOf(b, o, t).any { it != null && !it.isRegular }) continue
            // One unsafe path aborts the whole plan; no partial writes are returned.
            if (!GitPath.isSafe(path)) throw GitError.UnsafePath(path)

            if (path == managedBib) {
                continue
            } else if (o == b) {
                // A remote deletion leaves t null, which stores a null File, meaning delete.
                writes[path] = t?.let { File(read(it.id), executable = it.kind == GitEntry.Kind.EXECUTABLE) }
            } else if (t == b) {
                continue  // ours-only change: keep ours
            } else {
                val oursData = o?.let { read(it.id) }
                val theirsData = t?.let { read(it.id) }
                // When both sides exist, ours decides the executable bit.
                val executable = (o ?: t)?.kind == GitEntry.Kind.EXECUTABLE
                // An absent base merges as empty text, so two independent adds still get a text
                // merge.
                val baseText = if (b == null) "" else TextMerge.text(read(b.id))
                val oursText = oursData?.let(TextMerge::text)
                val theirsText = theirsData?.let(TextMerge::text)
                if (baseText != null && oursText != null && theirsText != null) {
                    val result = TextMerge.merge(baseText, oursText, theirsText)
                    val text = result.text
                    if (text != null) {
                        writes[path] = File(text.toByteArray(Charsets.UTF_8), executable)
                    } else {
                        conflicts += GitConflict(path, result, oursData, theirsData, executable)
                    }
                } else {
                    // Reached when a side is deleted or isn't text; there is no merge result to
                    // offer.
                    conflicts += GitConflict(path, null, oursData, theirsData, executable)
                }
            }
        }
        return Plan(writes, conflicts)
    }

    /** A file to write, with its executable bit; a null File in the writes
     *  is a deletion. */
    class File(val data: ByteArray, val executable: Boolean = false) {
        /**
         * ByteArray compares by identity, so equality is defined on contents.
         */
        override fun equals(other: Any?) = other is File &&
            other.executable == executable && other.data.contentEquals(data)
        override fun hashCode() = data.contentHashCode() * 31 + executable.hashCode()
        override fun toString() = "File(${data.size} bytes${if (executable) ", executable" else ""})"
    }

    class Plan(val writes: Map<String, File?>, val conflicts: List<GitConflict>) {
        /** The final writes, overlaying the user's resolutions; answered
         *  files take the entry's recorded executable bit. */
        fun writes(answers: Map<String, ByteArray?>): Map<String, File?> = writes.toMutableMap().apply {
            for (conflict in conflicts) {
                if (answers.containsKey(conflict.path)) {
                    // A null answer deletes the path; conflicts without an answer get no write at
                    // all.
                    this[conflict.path] = answers[conflict.path]?.let { File(it, conflict.executable) }
                }
            }
        }
    }
}
