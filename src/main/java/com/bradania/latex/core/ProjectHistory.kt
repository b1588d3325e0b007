package com.bradania.latex.core

/**
 * Adapts a [HistoryStore] into a [VersionSource] for one project, and records snapshots.
 */
class ProjectHistory(val store: HistoryStore, val project: String) : VersionSource {

    /**
     * Unlike record, this is not wrapped in runCatching, so a store failure propagates to the
     * caller. The store's order is kept.
     */
    override fun versions(file: String): List<FileVersion> = store.versions(project, file).map { it.fileVersion() }

    /**
     * The lookup passes only the content ID, not the project. Store failures are thrown, not
     * turned into null.
     */
    override fun contents(version: FileVersion): ByteArray = store.contents(version.contentID)

    /**
     * Persists a snapshot of [contents] for [file] at a given [reason]; see [HistoryStore.record] for [from]/[coalesce]
     * semantics. Best-effort: a store failure returns null rather than throwing. Returns the recorded row adapted to the
     * shared [FileVersion] shape, or null.
     */
    fun record(
        file: String,
        contents: ByteArray,
        reason: HistoryStore.Reason,
        coalesce: Boolean = false,
        from: Long? = null,
    ): FileVersion? = runCatching { store.record(project, file, contents, reason, coalesce, from) }.getOrNull()?.fileVersion()

    /**
     * Persists one multi-file snapshot; see [HistoryStore.record] (the `files` overload). Best-effort: returns 0 on a
     * store failure rather than throwing.
     */
    fun record(files: Map<String, ByteArray>, reason: HistoryStore.Reason): Int =
        runCatching { store.record(project, files, reason) }.getOrDefault(0)

    /**
     * Records that [version]'s [data] was written back to [file]. A restore is never destructive:
     * the [current] content, when known, is kept first as a save, then the restored bytes become
     * the newest version, carrying the time of the version they came from.
     */
    fun restore(file: String, data: ByteArray, version: FileVersion, current: ByteArray?): FileVersion? {
        if (current != null) record(file, current, HistoryStore.Reason.SAVE)
        return record(file, data, HistoryStore.Reason.RESTORE, from = version.at)
    }

    /** Every stored version is presented as a [FileVersion.Origin.Device] carrying its reason and source. */
    private fun HistoryStore.Version.fileVersion(): FileVersion =
        FileVersion(file = file, at = at, origin = FileVersion.Origin.Device(reason, from), contentID = sha256)
}
