package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.CompileClient
import com.bradania.latex.core.CompileMessages
import com.bradania.latex.core.CompileResult
import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectHistory
import com.bradania.latex.core.ProjectIndex
import com.bradania.latex.core.ProjectIndexer
import com.bradania.latex.core.ProjectSnapshot
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.SyncTeX
import com.bradania.latex.core.TeXEngine
import com.bradania.latex.core.Texts
import com.bradania.latex.core.VersionSource
import com.bradania.latex.core.utf8OrNull
import com.bradania.latex.core.writeWhole
import com.bradania.latex.core.coedit.CoeditPaths
import com.bradania.latex.core.coedit.CoeditProject
import com.bradania.latex.core.coedit.TextSplices
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/** State and behavior of one open project. Edits autosave to disk after
 *  a short pause. */
class ProjectSession(
    val project: Project,
    cacheRoot: File,
    private val scope: CoroutineScope,
    private val texts: Texts,
    store: HistoryStore,
) {
    var files by mutableStateOf<List<String>>(emptyList())
        private set
    /** Every project file, text or binary. */
    var allFiles by mutableStateOf<List<String>>(emptyList())
        private set
    var index: ProjectIndex by mutableStateOf(ProjectIndex.EMPTY)
        internal set
    var indexReads by mutableIntStateOf(0)
        internal set
    /** Most recently opened files, newest first (at most six). */
    var recent by mutableStateOf<List<String>>(emptyList())
        private set
    var selected by mutableStateOf<String?>(null)
        private set
    var editor by mutableStateOf(TextFieldValue(""))
        private set
    var dirty by mutableStateOf(false)
        private set

    var config by mutableStateOf(ProjectConfig.load(project.dir))
        private set

    var compiling by mutableStateOf(false)
        private set
    var result by mutableStateOf<CompileResult?>(null)
        private set
    var pdfFile by mutableStateOf<File?>(null)
        private set
    var pdfVersion by mutableIntStateOf(0)
        private set
    var synctex by mutableStateOf<SyncTeX?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var upgradeHint by mutableStateOf<String?>(null)
        private set
    var needsSignIn by mutableStateOf(false)
    var compileLog: String? = null
        private set

    /** One-shot request to move the editor view to a line. */
    class EditorJump(val line: Int)
    var editorJump by mutableStateOf<EditorJump?>(null)

    /** One-shot request to move the PDF to a forward-jump target. */
    class PdfJump(val location: SyncTeX.Location)
    var pdfJump by mutableStateOf<PdfJump?>(null)

    /** Where this project's compile outputs are kept, keyed by server ID. */
    internal val cache: File =
        cacheRoot.resolve("compile/${config.serverID}").apply { mkdirs() }

    /**
     * History prefers the local ID and falls back to the server ID.
     */
    val history = ProjectHistory(store, config.localID ?: config.serverID)
    /** History writes run detached in this scope, off the caller's thread. */
    private val keeping = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Whether saves and opens are recorded in the history; switching it
     *  on records the current files. */
    var keepsHistory = false
        set(value) {
            // Only a false-to-true switch records the current files; repeated true assignments do
            // nothing.
            val was = field
            field = value
            if (value && !was) keepOpened()
        }

    val versionSources: List<VersionSource> get() = listOf(history)

    /** The etag the persisted PDF was built under, sent with the next
     *  compile. */
    private var lastSha: String? = cache.resolve("output.pdf").takeIf { it.isFile }?.let {
        cache.resolve("output.sha256").let { f -> if (f.isFile) f.readText() else null }
    }
    private var loadedText = ""
    private var autosave: Job? = null
    /** Kept for the whole session and reused by every refresh. */
    internal val indexer = ProjectIndexer()
    internal val indexing = Mutex()
    /** Background reindex; each refresh cancels its predecessor. */
    private var reindex: Job? = null

    /** Same-process disk cache: unchanged non-open files are read and
     *  decoded once per (mtime,size), not once per keystroke. */
    private val diskTexts = HashMap<String, Triple<Long, Long, String>>()

    var onSaved: () -> Unit = {}

    var coedit: CoeditProject? = null
        internal set

    init {
        val cachedPdf = cache.resolve("output.pdf")
        if (cachedPdf.isFile) {
            pdfFile = cachedPdf
            cache.resolve("output.synctex.gz").takeIf { it.isFile }?.let { synctex = SyncTeX.fromGzip(it.readBytes()) }
        }
        reloadFiles()
        if (config.main == null) {
            // A detected main file is saved to the config, so detection runs once per project.
            config = config.copy(main = detectMain())
            config.save(project.dir)
        }
        open(config.main ?: files.firstOrNull())
    }

    val main: String? get() = config.main

    var engine: TeXEngine?
        get() = TeXEngine.ofConfig(config.compiler)
        set(value) = updateConfig { it.copy(compiler = value?.id) }

    val cursorLine: Int get() {
        val offset = editor.selection.start.coerceIn(0, editor.text.length)
        return editor.text.substring(0, offset).count { it == '\n' } + 1
    }

    fun text(path: String): String? =
        if (path == selected) editor.text else diskText(path)

    internal fun diskText(path: String): String? = synchronized(diskTexts) {
        val f = project.dir.resolve(path)
        if (!f.isFile) return@synchronized null
        val stamp = f.lastModified() to f.length()
        // A cached text is reused only when both the modification time and the length match; a
        // change to either makes the file be read and decoded again.
        diskTexts[path]?.let { (m, l, t) -> if (m == stamp.first && l == stamp.second) return@synchronized t }
        runCatching { decode(f.readBytes()) }.getOrNull()
            ?.also { diskTexts[path] = Triple(stamp.first, stamp.second, it) }
    }

    /** Rebuilds the index in the background; the open file is indexed
     *  with its current editor text. */
    fun refreshIndex(now: Boolean = false) {
        // Cancelling the previous job means only the newest refresh can assign `index`, and a
        // burst of edits costs one index after IndexRefresh's pause unless `now` is set.
        reindex?.cancel()
        val open = selected
        val openText = editor.text
        val paths = allFiles
        // Prefer the compile root; fall back to the open file.
        val root = config.main ?: open
        reindex = scope.launch {
            // The open file is indexed from the editor text captured before launch, not from
            // disk; IndexBuilder's lock keeps two refreshes from using the one shared indexer at
            // the same time.
            if (paths.isEmpty()) index = ProjectIndex.EMPTY
            else IndexRefresh(now, this@ProjectSession, paths, root ?: paths.first(), open, openText).run()
        }
    }

    fun change(path: String, transform: (String) -> String?): Boolean {
        if (path == selected) {
            val old = editor.text
            val updated = transform(old)
            if (updated == null || updated == old) return false
            val cursor = editor.selection.start
            // If the text changed before the cursor, the cursor shifts by the length difference.
            // For example, with old "abcdef", cursor 4 and updated "abXYcdef", the prefix is 2, so
            // the cursor moves to 4 + 8 − 6 = 6. Otherwise it stays, capped at the new length.
            val prefix = old.commonPrefixWith(updated).length
            val moved =
                if (prefix < cursor) {
                    (cursor + updated.length - old.length).coerceIn(prefix, updated.length)
                } else {
                    cursor.coerceAtMost(updated.length)
                }
            edit(editor.copy(text = updated, selection = TextRange(moved)))
            return true
        }
        val old = text(path) ?: return false
        val updated = transform(old) ?: return false
        if (updated == old) return false
        writeWhole(project.dir.resolve(path), updated)
        refreshIndex()
        return true
    }

    fun insertAtCursor(text: String) {
        val selection = editor.selection
        replace(min(selection.start, selection.end), max(selection.start, selection.end), text)
    }

    fun show(text: String) {
        message = text
        upgradeHint = null
    }

    fun updateConfig(transform: (ProjectConfig) -> ProjectConfig) {
        config = transform(config)
        // Save failures are ignored; the in-memory config is updated regardless.
        runCatching { config.save(project.dir) }
    }

    fun writeText(path: String, text: String) {
        if (path == selected) {
            change(path) { text }
            return
        }
        val target = project.dir.resolve(path)
        // The separator is appended so that a sibling directory sharing the project's name as a
        // prefix is rejected, and so is the project directory itself.
        require(target.canonicalPath.startsWith(project.dir.canonicalPath + File.separator)) {
            "outside the project: $path"
        }
        target.parentFile.mkdirs()
        writeWhole(target, text)
        // A known path only needs a reindex. A new path needs the file list reloaded, which also
        // reindexes.
        if (path in allFiles) refreshIndex(now = true) else reloadFiles()
    }

    fun replace(start: Int, end: Int, replacement: String, cursor: Int = replacement.length) {
        val text = editor.text
        val clampedStart = start.coerceIn(0, text.length)
        // End is clamped to at least start so the substring never throws. The cursor is relative
        // to start. For example, replace(1, 3, "XY") on "hello" gives "hXYlo" with the cursor at
        // 3.
        val clampedEnd = end.coerceIn(clampedStart, text.length)
        val updated = text.substring(0, clampedStart) + replacement + text.substring(clampedEnd)
        edit(TextFieldValue(updated, TextRange(clampedStart + cursor)))
    }

    fun addFile(path: String, bytes: ByteArray) {
        val target = project.dir.resolve(path)
        require(target.canonicalPath.startsWith(project.dir.canonicalPath + File.separator)) {
            "outside the project: $path"
        }
        target.parentFile.mkdirs()
        target.writeBytes(bytes)
        reloadFiles()
    }

    fun reloadFiles() {
        val all = runCatching {
            ProjectSnapshot.paths(project.dir, mainStem)
        }.getOrNull() ?: return
        allFiles = all
        // Mapping the main file to "" sorts it ahead of every other path.
        files = all.filter { isText(it) }.sortedBy { if (it == config.main) "" else it }
        refreshIndex(now = true)
    }

    private fun detectMain(): String? =
        files.filter { '/' !in it && it.endsWith(".tex") }
            .sortedBy { if (it == "main.tex") "" else it }
            .firstOrNull { runCatching { project.dir.resolve(it).readText() }.getOrDefault("").contains("\\documentclass") }
            ?: files.firstOrNull { it.endsWith(".tex") }

    /** Pick up files changed externally; replace the editor only when the
     *  disk copy differs from what is shown. */
    fun reloadFromDisk() {
        // Saving first puts unsaved edits on disk, so the comparison below cannot discard them.
        save()
        reloadFiles()
        val current = selected
        if (current != null && current in files) {
            val disk = runCatching { decode(project.dir.resolve(current).readBytes()) }.getOrNull()
            // The file is reopened only when the disk copy differs, so the cursor and selection
            // survive an unchanged file.
            if (disk != editor.text) open(current)
        } else {
            open(config.main ?: files.firstOrNull())
        }
    }

    fun setMain(file: String) {
        config = config.copy(main = file)
        config.save(project.dir)
        reloadFiles()
    }

    fun open(file: String?) {
        // The current file is saved and recorded before switching, even when `file` is null.
        keepOpenFile()
        if (file == null) return
        val disk = runCatching {
            decode(project.dir.resolve(file).readBytes())
        }.getOrElse { if (project.dir.resolve(file).exists()) return else "" }
        selected = file
        // Keeps the newest six, with no duplicates.
        recent = (listOf(file) + recent.filter { it != file }).take(6)
        loadedText = disk
        editor = TextFieldValue(disk)
        dirty = false
        refreshIndex(now = true)
    }

    fun edit(value: TextFieldValue) {
        val textChanged = value.text != editor.text
        editor = value
        if (textChanged) refreshIndex()
        // Selection-only changes, and changes that return to the loaded text, schedule no
        // autosave.
        if (!textChanged || value.text == loadedText) return
        dirty = true
        // Each edit restarts the 1 s timer, so the file is written once typing pauses.
        autosave?.cancel()
        autosave =
            scope.launch {
                delay(1_000)
                save()
            }
    }

    fun save() {
        val path = selected ?: return
        if (!dirty) return
        val text = editor.text
        if (runCatching { writeWhole(project.dir.resolve(path), text) }.isFailure) return
        loadedText = text
        dirty = false
        onSaved()
        // Autosaves are coalesced in the history; the explicit record in keepOpenFile is not.
        keepVersion(path, text.toByteArray(), HistoryStore.Reason.SAVE, coalesce = true)
        coedit?.saved(path, text)
    }

    /** Save the open file and record its current text in the history. */
    fun keepOpenFile() {
        save()
        // This records the text even when nothing was saved.
        selected?.let { keepVersion(it, editor.text.toByteArray(), HistoryStore.Reason.SAVE) }
    }

    /** Records a version of a text file when history is kept. */
    private fun keepVersion(path: String, bytes: ByteArray, reason: HistoryStore.Reason, coalesce: Boolean = false) {
        if (!keepsHistory || !isText(path)) return
        // History writes run on the IO supervisor scope, so one failing record does not cancel the
        // others.
        keeping.launch { history.record(path, bytes, reason, coalesce) }
    }

    /** Records every readable text file of the project as opened. */
    private fun keepOpened() {
        val paths = files
        keeping.launch {
            history.record(
                paths.mapNotNull { path -> runCatching { path to project.dir.resolve(path).readBytes() }.getOrNull() }.toMap(),
                HistoryStore.Reason.OPEN,
            )
        }
    }

    /** Write an old version back as the current file; the history records
     *  the restore off the caller's thread. */
    fun restore(data: ByteArray, file: String, version: FileVersion) {
        // The current text is captured before writeText overwrites it.
        val current = text(file)?.toByteArray()
        keeping.launch { history.restore(file, data, version, current) }
        writeText(file, decode(data))
    }

    /** Apply a remote text to the open buffer, carrying the cursor
     *  through the splices. */
    internal fun replaceText(new: String) {
        val splices = TextSplices.diff(
            editor.text,
            new,
            TextSplices.Unit.UTF16,
        )
        if (splices.isEmpty()) return
        val selection = editor.selection
        // Remote text counts as already saved, so it marks nothing dirty and starts no autosave.
        loadedText = new
        editor = TextFieldValue(
            new,
            TextRange(
                TextSplices.moved(selection.start, splices),
                TextSplices.moved(selection.end, splices),
            ),
        )
        dirty = false
        refreshIndex()
    }

    fun compile(client: CompileClient, keep: Boolean) {
        // Only one compile runs at a time. Saving first makes the snapshot include the editor's
        // text.
        if (compiling) return
        save()
        compiling = true
        message = null
        upgradeHint = null
        needsSignIn = false
        scope.launch {
            try {
                val stem = mainStem
                val snapshot = withContext(Dispatchers.IO) {
                    ProjectSnapshot.read(project.dir, stem)
                }
                // A checkpoint of the compiled text files.
                if (keepsHistory) keeping.launch { CompileTextRecord(this@ProjectSession, snapshot).run() }
                // lastSha is the hash of the PDF already held. When no new PDF comes back, the
                // previous PDF and lastSha are kept.
                val outcome = client.compile(config.serverID, snapshot, config.main, engine?.id, keep, lastSha)
                val latest = outcome.result
                compileLog = outcome.log
                result = latest
                // Persist the outputs in the cache directory. The hash is stored beside the PDF so
                // a later session restores lastSha from it.
                withContext(Dispatchers.IO) { CompileOutputWriter(outcome, this@ProjectSession, latest).run() }
                if (outcome.pdf != null) {
                    lastSha = latest.pdfSha256
                    pdfFile = cache.resolve("output.pdf")
                    // The PDF path never changes, so observers rely on this counter to notice a
                    // new file.
                    pdfVersion++
                }
                outcome.synctex?.let { synctex = SyncTeX.fromGzip(it) }
                message = CompileMessages.describe(latest, texts)
                upgradeHint = latest.upgrade
            } catch (error: Exception) {
                // kotlinx's CancellationException is this same JVM class. Rethrowing lets scope
                // cancellation propagate instead of being shown as a compile error.
                if (error is CancellationException) throw error
                val described = CompileMessages.describe(error, texts)
                message = described.first
                upgradeHint = described.second
                needsSignIn = error is SignInRequired
            } finally {
                // The flag is reset even on failure or cancellation; otherwise compile() would
                // refuse to run again.
                compiling = false
            }
        }
    }

    /** Source-to-PDF: scroll the PDF to where `file` line lands. */
    fun jumpToPdf(file: String, line: Int) {
        val target = synctex?.forward(file, line) ?: return
        pdfJump = PdfJump(target)
    }

    /** PDF-to-source: open the file and put the cursor on the clicked
     *  line. */
    fun jumpToSource(page: Int, x: Double, y: Double) {
        val word = synctex?.wordLine(page, x, y) ?: return
        if (word.file != selected) open(word.file)
        // SyncTeX's line is converted to a line of the current editor text.
        val editorLine = SyncTeX.editorLine(word.line, editor.text)
        moveCursor(editorLine)
    }

    fun jumpTo(file: String?, line: Int?) {
        // Only files in the text list are opened; for other paths the line is still applied to the
        // current file.
        if (file != null && file != selected && file in files) open(file)
        line?.let { moveCursor(it) }
    }

    /** Select a source range and ask the editor to bring it into view. */
    fun jumpToOffset(file: String, offset: Int, length: Int = 0) {
        if (file != selected) open(file)
        val start = offset.coerceIn(0, editor.text.length)
        editor = editor.copy(
            selection = TextRange(start, (start + length).coerceAtMost(editor.text.length)),
        )
        editorJump = EditorJump(lineOf(start))
    }

    private fun lineOf(offset: Int): Int =
        editor.text.substring(0, offset.coerceIn(0, editor.text.length)).count { it == '\n' } + 1

    private fun moveCursor(line: Int) {
        // Place the cursor at the start of `line` and request the
        // editor to scroll it into view.
        val lines = editor.text.split('\n')
        // The line is clamped to the range 1 through the line count.
        val target = line.coerceIn(1, lines.size.coerceAtLeast(1))
        val offset = lines.take(target - 1).sumOf { it.length + 1 }
        editor = editor.copy(selection = TextRange(offset))
        editorJump = EditorJump(target)
    }

    companion object {
        /** UTF-8 when the bytes are valid UTF-8, otherwise Latin-1. */
        fun decode(bytes: ByteArray): String =
            utf8OrNull(bytes) ?: String(bytes, Charsets.ISO_8859_1)

        internal fun isText(path: String): Boolean =
            path.substringAfterLast('.', "").lowercase() in CoeditPaths.textExtensions
    }

    /** Name of the main file without directory and extension. */
    private val mainStem: String?
        get() = config.main?.substringAfterLast('/')?.substringBeforeLast('.')

}
