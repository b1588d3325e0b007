package com.bradania.latex.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Recoverable edit history of projects, kept on the device in an
 * `objects/` + `projects/` store: every distinct byte sequence is written once
 * (named by its SHA-256) and each project has an append-only version list.
 *
 * History is a recovery aid, not an archive: versions are pruned to [limits].
 *
 * A store written by a later layout is not migrated here. [contents] reports
 * [HistoryError.LaterFormat] and recording and pruning leave it alone, so
 * opening this type does not destroy data it does not understand.
 */
class HistoryStore(
    val root: File,
    @Volatile var limits: Limits = Limits.STANDARD,
) {
    data class Limits(val days: Int, val bytes: Long) {
        companion object {
            /** 30 days and 500 MiB. */
            val STANDARD = Limits(days = 30, bytes = 500L * 1024 * 1024)
        }
    }

    enum class Reason(val wire: String) {
        SAVE("save"),
        COMPILE("compile"),
        OPEN("open"),
        OUTSIDE("outside"),
        RESTORE("restore");

        companion object {
            fun of(wire: String): Reason? = entries.firstOrNull { it.wire == wire }
        }
    }

    /** One recorded state of one file. Backed by one line of the journal. */
    data class Version(
        val at: Long,
        val file: String,
        val sha256: String,
        val stored: Long,
        val reason: Reason,
        val from: Long? = null,
    ) {
        val line: String
            get() = buildJsonObject {
                // Keys are written in alphabetical order; "from" is left out when null.
                put("at", at)
                put("file", file)
                if (from != null) put("from", from)
                put("reason", reason.wire)
                put("sha256", sha256)
                put("stored", stored)
            }.toString()

        companion object {
            // Any missing field, wrong type or unknown reason makes the whole line null, and the
            // line is skipped.
            fun of(line: String): Version? = runCatching {
                val o = Json.parseToJsonElement(line).jsonObject
                Version(
                    at = o.number("at")!!,
                    file = o.text("file")!!,
                    sha256 = o.text("sha256")!!,
                    stored = o.number("stored")!!,
                    reason = Reason.of(o.text("reason")!!)!!,
                    from = o.number("from"),
                )
            }.getOrNull()

            // A number where a string is expected, or the reverse, fails require and rejects the
            // line.
            private fun JsonObject.text(name: String): String? =
                (this[name] as JsonPrimitive?)?.let { require(it.isString); it.content }

            private fun JsonObject.number(name: String): Long? =
                (this[name] as JsonPrimitive?)?.let { require(!it.isString); it.long }
        }
    }

    private val logs = HashMap<String, MutableList<Version>>()
    private var lastPrune: Long? = null
    private var usable: Boolean? = null

    /**
     * Snapshot [contents] as [file]'s new newest version of [project]. Returns
     * the version when something new was written, or `null` when it did not
     * apply:
     * - the latest recorded state already has these exact bytes ([from] does
     *   not change that) — nothing is recorded;
     * - the file exceeds [MAX_FILE_BYTES] — nothing is recorded;
     * - [coalesce] is set and the last state was a save recorded less than
     *   [SAVE_INTERVAL] ago: the held bytes and their clock are untouched.
     */
    @Synchronized
    fun record(
        project: String,
        file: String,
        contents: ByteArray,
        reason: Reason,
        coalesce: Boolean = false,
        from: Long? = null,
        now: Long = nowSeconds(),
    ): Version? {
        // Only letters, digits, '-' and '_' reach the journal path.
        if (!prepared() || !isName(project) || contents.size > MAX_FILE_BYTES) return null
        val sha = ProjectSnapshot.sha256(contents)
        val newest = log(project).lastOrNull { it.file == file }
        // Compares only against this file's newest state, so going back to older bytes is still
        // recorded as a new version.
        if (newest?.sha256 == sha) return null
        // The skipped state is not written at all. The next save is still measured against the
        // older save's time and bytes.
        if (coalesce && newest != null && newest.reason == Reason.SAVE && now - newest.at < SAVE_INTERVAL) return null
        val version = Version(now, file, sha, store(contents, sha), reason, from)
        append(version, project)
        pruneIfDue(now)
        return version
    }

    /**
     * Record several files of one state. Files are recorded in name order and
     * unchanged files are left alone. Returns how many were recorded.
     */
    @Synchronized
    fun record(
        project: String,
        files: Map<String, ByteArray>,
        reason: Reason,
        now: Long = nowSeconds(),
    ): Int = files.keys.sorted().count { record(project, it, files.getValue(it), reason, now = now) != null }

    /** Every recorded state of [file], newest first. */
    @Synchronized
    fun versions(project: String, file: String): List<Version> {
        if (!prepared() || !isName(project)) return emptyList()
        return log(project).filter { it.file == file }.reversed()
    }

    /**
     * The bytes of one stored state, verified against [sha256] — anything else
     * means the store is damaged.
     */
    @Synchronized
    fun contents(sha256: String): ByteArray {
        // Also thrown when format.json exists but cannot be read.
        if (!prepared()) throw HistoryError.LaterFormat()
        val data = unpack(root.resolve(objectPath(sha256)).readBytes())
        if (ProjectSnapshot.sha256(data) != sha256) throw HistoryError.Damaged()
        return data
    }

    /** Bytes actually held in the store's objects. */
    @Synchronized
    fun usage(): Long = root.resolve("objects").walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Enforce [limits] across every recorded project. Objects no remaining
     * entry refers to are removed.
     */
    @Synchronized
    fun prune(now: Long = nowSeconds()) {
        if (!prepared()) return
        lastPrune = now
        root.resolve("projects").listFiles()?.forEach { f ->
            val project = f.name.removeSuffix(".jsonl")
            // Loads every project's log before pruning so that removeUnheld sees every reference.
            // An unloaded project's objects would otherwise look unheld and be deleted.
            if (f.name.endsWith(".jsonl") && isName(project)) log(project)
        }
        val kept = HistoryPrune.kept(logs, limits, now)
        for ((project, versions) in logs.entries.toList()) {
            // Only projects whose kept list differs are rewritten; unchanged logs keep their files
            // as they are.
            if (kept[project] != versions) rewrite(project, kept[project].orEmpty())
        }
        removeUnheld()
    }

    /**
     * Forget [project] entirely, then prune the store. Leaves an unopenable
     * store's files as found, rather than guessing at their shape.
     */
    @Synchronized
    fun remove(project: String) {
        if (!prepared() || !isName(project)) return
        logFile(project).delete()
        // An empty list rather than a missing key, so this project holds no objects when prune
        // runs.
        logs[project] = mutableListOf()
        prune()
    }

    /** Forget everything. */
    @Synchronized
    fun removeAll() {
        // Runs even for a store in a later layout; format.json and the cached verdict are kept.
        listOf("objects", "projects").forEach { root.resolve(it).deleteRecursively() }
        logs.clear()
    }

    /**
     * The verdict is cached for this instance's lifetime, so a format file changed later is not
     * re-read.
     */
    private fun prepared(): Boolean = usable ?: run {
        val format = root.resolve("format.json")
        val ok = if (format.isFile) {
            // Fail closed: pruning, compacting or rebuilding someone else's
            // store would destroy it. Report it untouched instead.
            runCatching { Json.parseToJsonElement(format.readText()).jsonObject["version"]!!.jsonPrimitive.int <= FORMAT_VERSION }
                .getOrDefault(false)
        } else {
            root.mkdirs()
            // A root without format.json is taken as a new store and stamped with this layout.
            writeWhole(format, """{"version":$FORMAT_VERSION}""")
            true
        }
        usable = ok
        ok
    }

    private fun log(project: String): MutableList<Version> = logs.getOrPut(project) {
        val f = logFile(project)
        if (f.isFile) {
            // A complete line is everything ending in "\n"; a partial final
            // fragment (crash mid-append) does not parse and is skipped on read
            // and dropped on the next rewrite, so appending after it is safe.
            f.readText().split('\n').filter { it.isNotEmpty() }.mapNotNull(Version::of).toMutableList()
        } else {
            mutableListOf()
        }
    }

    private fun append(version: Version, project: String) {
        val f = logFile(project)
        f.parentFile.mkdirs()
        RandomAccessFile(f, "rw").use { raf ->
            val end = raf.length()
            // A crash mid-line can leave a fragment with no line end; starting a
            // new line keeps this entry from being glued to it.
            val line = buildString {
                if (end > 0) {
                    // Reads the last byte to learn whether the file already ends in a line break.
                    raf.seek(end - 1)
                    if (raf.read() != '\n'.code) append('\n')
                }
                append(version.line)
                append('\n')
            }
            // Reading moved the file pointer, so seek back to the end before writing.
            raf.seek(end)
            raf.write(line.toByteArray(Charsets.UTF_8))
        }
        log(project).add(version)
    }

    private fun rewrite(project: String, versions: List<Version>) {
        // An empty list deletes the journal instead of leaving an empty file.
        if (versions.isEmpty()) logFile(project).delete() else writeWhole(logFile(project), versions.joinToString("") { "${it.line}\n" })
        logs[project] = versions.toMutableList()
    }

    private fun store(contents: ByteArray, sha256: String): Long {
        val f = root.resolve(objectPath(sha256))
        // Identical bytes are stored once; the reported size is the packed length on disk, not the
        // input length.
        if (f.isFile) return f.length()
        val packed = pack(contents)
        f.parentFile.mkdirs()
        val tmp = File(f.parentFile, "${f.name}.saving")
        tmp.writeBytes(packed)
        // If the rename fails, the packed bytes are written straight to the target and the
        // temporary file is dropped.
        if (!tmp.renameTo(f)) {
            f.writeBytes(packed)
            tmp.delete()
        }
        return packed.size.toLong()
    }

    private fun removeUnheld() {
        val held = logs.values.flatten().mapTo(HashSet(), Version::sha256)
        root.resolve("objects").listFiles()?.forEach { prefix ->
            prefix.listFiles()?.forEach { entry ->
                if (prefix.name + entry.name !in held) entry.delete()
            }
        }
    }

    private fun pruneIfDue(now: Long) {
        val last = lastPrune
        // The first record after construction always prunes. If the clock has moved backwards, the
        // difference is negative and no prune runs.
        if (last == null || now - last >= PRUNE_INTERVAL) prune(now)
    }

    private fun logFile(project: String) = root.resolve("projects/$project.jsonl")

    companion object {
        /** A store written by a later layout is reported, not adopted, pruned or rebuilt. */
        const val FORMAT_VERSION = 1

        /** A coalescing save this soon after the last saved version is not recorded. */
        const val SAVE_INTERVAL = 300L

        /** Larger files stay in the project but are not kept version by version. */
        const val MAX_FILE_BYTES = 4 * 1024 * 1024

        /** Recording prunes again once this many seconds have passed since the last prune. */
        const val PRUNE_INTERVAL = 3_600L

        /** Wall-clock now, in seconds, for callers without their own clock. */
        fun nowSeconds(): Long = System.currentTimeMillis() / 1000

        // Splits the hash into a two-character directory and the remainder, so "ab12…" lands at
        // objects/ab/12…. removeUnheld rebuilds the hash by joining the directory and file names,
        // so the two must stay in step.
        fun objectPath(sha256: String) = "objects/${sha256.take(2)}/${sha256.drop(2)}"

        /** A name safe to use as a file-store directory component. */
        internal fun isName(project: String) =
            project.isNotEmpty() && project.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' }

        internal fun pack(data: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            // Raw deflate with no header (nowrap = true); unpack must use Inflater(true) to read
            // it back.
            DeflaterOutputStream(out, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(data) }
            return out.toByteArray()
        }

        internal fun unpack(data: ByteArray): ByteArray =
            InflaterInputStream(ByteArrayInputStream(data), Inflater(true)).use { it.readBytes() }
    }
}
