package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.family.CitationMarks
import com.bradania.family.CollectionLinks
import com.bradania.latex.core.CatalogSnapshot
import com.bradania.latex.core.CitedMarks
import com.bradania.latex.core.FamilyAccepts
import com.bradania.latex.core.FamilyCatalog
import com.bradania.latex.core.FamilyFiles
import com.bradania.latex.core.FamilyLinks
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import java.io.File
import java.time.Instant
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.walkTopDown
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Observable holder of the family catalog and the exchange files shared with Bradania.
 */
class BradaniaModel(
    private val platform: Platform,
    private val account: AccountModel,
    private val settings: AppSettings,
    private val now: () -> Instant = { Instant.now() },
) {
    private val files: FamilyFiles? = platform.familyFiles
    val catalog = FamilyCatalog(files)

    // SupervisorJob keeps one failed refresh or publish from cancelling the scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var snapshot by mutableStateOf(CatalogSnapshot.EMPTY)
        private set

    val available: Boolean get() = files != null
    // Either a paid plan, or a development build pointed at the dev server.
    val latexPro: Boolean get() = account.plan != Plan.FREE || (platform.isDevelopment && settings.usesDevServer)
    val bradaniaPro: Boolean get() = !snapshot.isEmpty

    val enabled: Boolean get() = latexPro && bradaniaPro

    private var watcher: AutoCloseable? = null
    private var refreshing: Job? = null
    private var publishing: Job? = null

    private val writing = Mutex()

    /** Supplies the local projects for [publish]. */
    var projects: () -> List<Project> = { emptyList() }

    // Defaults to on when no preference is stored.
    var marksOn by mutableStateOf(platform.prefs.bool(KEY_MARKS, true))
        private set

    // Keyed by directory path; each value is the stamp and the scan result it was computed for.
    private val scans = ConcurrentHashMap<String, Pair<String, CitedMarks.Scanned>>()

    fun changeMarks(on: Boolean) {
        marksOn = on
        platform.prefs.putBool(KEY_MARKS, on)
        // Publishes immediately so the cited file reflects the new setting without the usual 10 s
        // delay.
        publishSoon(0)
    }

    fun start() {
        watch()
        refreshSoon(0)
    }

    private fun watch() {
        // Idempotent. If watchFamily throws, watcher stays null and resumed() tries again.
        if (watcher != null || files == null) return
        watcher = runCatching {
            platform.watchFamily { inbox -> if (inbox) inboxArrived() else refreshSoon() }
        }.getOrNull()
    }

    fun inboxArrived() {
        refreshSoon(0)
        // inboxTick is Compose state, so it is incremented on Main.
        scope.launch(Dispatchers.Main) { inboxTick++ }
    }

    var inboxTick by mutableIntStateOf(0)
        private set

    fun resumed() {
        if (files == null) return
        watch()
        inboxArrived()
    }

    fun refreshSoon(wait: Long = 1500) {
        // Debounces refreshes: with the 1500 ms default, several watcher events inside that window
        // produce one refresh.
        refreshing?.cancel()
        refreshing = scope.launch {
            if (wait > 0) delay(wait)
            refresh()
        }
    }

    /** Re-reads the catalog off the main thread, publishes the snapshot on the main thread, then syncs accept marks. */
    suspend fun refresh(): CatalogSnapshot {
        val result = withContext(Dispatchers.IO) { catalog.refresh() }
        // snapshot is Compose state, so it is assigned on the main thread.
        withContext(Dispatchers.Main.immediate) { snapshot = result }
        syncAccepts()
        return result
    }

    /** Syncs accept marks with the family files; serialised against [publish] by [writing]. */
    suspend fun syncAccepts() {
        // Holding the same mutex as publish keeps the two from writing the family files at the
        // same time.
        writing.withLock {
            val files = files ?: return
            // This reads Compose state before switching to IO.
            val enabled = enabled
            withContext(Dispatchers.IO) { syncFiles(files, enabled) }
        }
    }

    /**
     * Tells the family which inbox kinds this app takes ([FamilyAccepts]) while the Bradania
     * features are [enabled], and withdraws it when they are not. Best effort.
     */
    private fun syncFiles(files: FamilyFiles, enabled: Boolean) {
        val change = FamilyAccepts.change(files.read(ACCEPTS_FILE), enabled, now()) ?: return
        runCatching {
            when (change) {
                is FamilyAccepts.Change.Write -> files.write(ACCEPTS_FILE, change.text)
                FamilyAccepts.Change.Remove -> files.write(ACCEPTS_FILE, null)
            }
        }
    }

    /** Publishes after [wait] ms, replacing any pending publish. */
    fun publishSoon(wait: Long = 10_000) {
        if (files == null) return
        publishing?.cancel()
        publishing = scope.launch {
            if (wait > 0) delay(wait)
            publish()
        }
    }

    /** Writes the two exchange files off the main thread; each is written only when its content changed. */
    suspend fun publish() {
        writing.withLock {
            val files = files ?: return
            if (!enabled) return
            // The resolver is captured once, so the whole pass uses one snapshot even if a refresh
            // lands meanwhile.
            val resolver = snapshot.resolver
            // If the projects supplier throws, the pass runs as if there were no projects.
            val projects = runCatching { projects() }.getOrDefault(emptyList())
            withContext(Dispatchers.IO) {
                val now = now()
                val configs = projects.map { project -> project to ProjectConfig.read(project.dir) }

                // The links file is written only when toWrite returns new content.
                val linksText = files.read("links-latex.json")
                val links =
                    FamilyLinks.toWrite(
                        existing = linksText?.let { runCatching { CollectionLinks.decode(it) }.getOrNull() },
                        fileThere = linksText != null,
                        links = configs.mapNotNull { (_, c) -> c?.references?.link },
                        now = now,
                    )
                if (links != null) runCatching { files.write("links-latex.json", links.encode()) }

                val citedText = files.read("cited-latex.json")

                // Links were already written above, so turning marks off never affects the links
                // file.
                if (!marksOn) {
                    // Marks are off: clear an existing file.
                    if (citedText != null) runCatching { files.write("cited-latex.json", null) }
                    return@withContext
                }

                val existing = citedText?.let { runCatching { CitationMarks.decode(it) }.getOrNull() }

                var marks: CitationMarks? = existing
                val claimed = HashSet<String>()
                for ((project, config) in configs) {
                    val storedId = config?.localID
                    // A project with marks switched off still claims its id, and its marks are
                    // cleared explicitly.
                    if (config?.references?.marksOff == true) {
                        if (storedId != null) {
                            claimed += storedId
                            marks = CitedMarks.updated(marks, project = null, removing = setOf(storedId), now = now)
                        }
                        continue
                    }
                    val scanned = scan(project.dir) ?: continue
                    val found = CitedMarks.papers(scanned.cited, scanned.bib, resolver)
                    // A project without a stored id gets one loaded only if it cites resolved
                    // papers. Otherwise it is skipped and claims nothing.
                    val id = localId(project, config, found.isNotEmpty()) ?: continue
                    claimed += id
                    marks =
                        CitedMarks.updated(
                            marks,
                            project = CitedMarks.Project(id, project.name, scanned.lastEdited, found),
                            now = now,
                        )
                }
                // Restrict the marks to the ids claimed in this pass.
                val done = CitedMarks.updated(marks, project = null, keeping = claimed, now = now)
                // The file is rewritten only when the restricted marks differ from what was
                // decoded.
                if (CitedMarks.changed(existing, done)) runCatching { files.write("cited-latex.json", done.encode()) }
            }
        }
    }

    /** The project's local id from [config], or loaded from its directory when it cites papers. */
    internal fun localId(
        project: Project,
        config: ProjectConfig?,
        citesBradania: Boolean,
    ): String? {
        config?.localID?.let { return it }
        if (!citesBradania) return null
        return runCatching { ProjectConfig.load(project.dir).localID }.getOrNull()
    }

    /** Scans a project's citations and bibliography, cached per directory on a stamp of its non-hidden files. */
    internal fun scan(dir: File): CitedMarks.Scanned? {
        val stamp =
            runCatching {
                    dir
                        .walkTopDown()
                        .onEnter { it == dir || !it.name.startsWith(".") }
                        .filter { it.isFile }
                        .joinToString("|") { "${it.path}:${it.lastModified()}:${it.length()}" }
                        .hashCode()
                        .toString()
                }
                .getOrNull() ?: return null
        // A cached scan is reused only while the stamp for that directory path is unchanged. Any
        // added, removed, resized or re-dated file changes the stamp.
        scans[dir.path]?.let { (tag, cached) -> if (tag == stamp) return cached }
        val scanned = CitedMarks.scan(dir) ?: return null
        scans[dir.path] = stamp to scanned
        return scanned
    }

    companion object {
        const val KEY_MARKS = "bradania.marks"

        /** The file in the family folder that says which inbox kinds this app takes. */
        const val ACCEPTS_FILE = "accepts-latex.json"
    }
}
