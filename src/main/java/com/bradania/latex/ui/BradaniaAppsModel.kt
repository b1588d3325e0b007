package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.family.FamilyDownloadSystem
import com.bradania.family.FamilyNotice
import com.bradania.family.FamilyPlatform
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyProducts
import com.bradania.family.FamilyTextField
import com.bradania.latex.core.Http
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.BradaniaApps
import com.bradania.latex.core.BradaniaAppsRecord
import com.bradania.latex.core.ReferenceHabits
import com.bradania.latex.core.SettingsStore
import com.bradania.latex.core.Texts
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.writeWhole
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Everything the in-app Bradania family surface needs:
 *
 *  - **Catalog** ([record]) gives the listed products for this platform and refreshes the
 *    catalog when it is due.
 *  - **Detection** ([refreshInstalled]) finds which family apps this device has installed. It
 *    runs on app resume, so a new install is credited the next time the app is opened.
 *  - **Display** ([notice]) decides which notice, if any, to show right now.
 *  - **Opening** ([open]) launches an installed sibling's package, opens the store page when the
 *    way resolves to it, and otherwise opens the product's website.
 *  - **Learning** ([projectsChanged], [observe]) feeds reference habits into the record.
 */
class BradaniaAppsModel(
    /** This app's platform services. */
    private val platform: Platform,
    /**
     * Whether the surface does any work. An inactive model is still created, but stays idle.
     */
    private val active: Boolean = true,
    private val now: () -> Instant = { Instant.now() },
    private val fetch: suspend () -> String? = BradaniaAppsModel.source(
        UrlConnectionHttp(connectTimeoutMs = 10_000, readTimeoutMs = 15_000),
        BradaniaAppsModel.remoteUrl(platform.apiBase),
    ),
) {
    /**
     * The catalog record, with the remote catalog cached under the platform's cache root.
     */
    val record = BradaniaAppsRecord(RecordStore(platform.prefs, platform.cacheRoot.resolve(REMOTE_FILE)))

    /** The install time: the platform's own, else the one kept by the record. */
    private val installedAt: Instant by lazy {
        // Lazy, so the record's fallback is consulted once, at first use, with the time of that
        // use.
        platform.installedAt ?: record.installedAt(now())
    }

    /** This platform, as the catalog names it. */
    val familyPlatform: FamilyPlatform =
        if (platform.name == "android") FamilyPlatform.ANDROID else FamilyPlatform.DESKTOP

    /** How this OS downloads family apps, if it has a way. */
    private val system: FamilyDownloadSystem? = BradaniaApps.downloadSystem(platform.client.os)

    // SupervisorJob keeps one failed background job from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Serializes catalog checks so at most one fetch runs at a time.
    private val asking = Mutex()

    /**
     * The listed products, seeded from the saved record.
     */
    var products: List<FamilyProduct> by mutableStateOf(record.listed(familyPlatform))
        private set

    /** The product ids this device has installed; empty until detection runs. */
    var installed: Set<String> by mutableStateOf(emptySet())
        private set

    /** Whether another Bradania app was detected on this device. */
    private var otherBradania: Boolean by mutableStateOf(false)

    /** Whether installed apps have been detected at least once. */
    private var looked: Boolean by mutableStateOf(false)

    /** Bumped on record changes so readers of the notice state re-evaluate. */
    private var revision by mutableIntStateOf(0)

    /** Call on app resume: credit any new install first, then refresh the catalog if due. */
    fun resumed() {
        // Detection runs before the catalog check so a fresh install is credited even when the
        // fetch is slow; refresh then detects again after any new catalog.
        scope.launch {
            refreshInstalled()
            refresh()
        }
    }

    /** Fetch a fresh catalog when it is due, then re-detect installed apps. */
    suspend fun refresh() {
        if (!active) return
        asking.withLock {
            // This return leaves refresh entirely, so when no check is due the re-detection below
            // is skipped. Under the mutex, a second concurrent caller sees the updated check time
            // and stops here.
            if (!FamilyProducts.isDue(record.checkedAt, now())) return
            // A fetch that throws is treated like one that yields no body; either way noteChecked
            // still receives the result with the current time.
            val body = withContext(Dispatchers.IO) { runCatching { fetch() }.getOrNull() }
            record.noteChecked(body, now())
            // Publish only after the record is cached, then re-derive the visible list.
            val next = record.listed(familyPlatform)
            // Products is Compose state, so it is assigned on the main dispatcher.
            withContext(Dispatchers.Main.immediate) { products = next }
        }
        refreshInstalled()
    }

    /** Re-detect installed sibling apps now. */
    suspend fun refreshInstalled() {
        // Read the list once so detection and its result refer to the same catalog snapshot.
        val listed = products
        val (native, bradania) = withContext(Dispatchers.IO) { detectInstalled(listed) }
        withContext(Dispatchers.Main.immediate) {
            installed = native
            otherBradania = bradania
            looked = true
        }
    }

    /**
     * The listed products this device has, and whether any other Bradania app is here: both as
     * the family folder tells, where each app keeps its own file.
     */
    private fun detectInstalled(listed: List<FamilyProduct>): Pair<Set<String>, Boolean> {
        val here = listed.filter(platform::hasBradaniaApp).mapTo(HashSet()) { it.id }
        return here to platform.bradaniaApps().isNotEmpty()
    }

    /** Keeps the learnt habits of the projects still in [projects] and drops the others'. */
    private fun applyProjects(projects: List<Project>) {
        record.keep(projects.mapNotNull { ProjectConfig.read(it.dir)?.localID }.toSet())
    }

    /**
     * Whether [product] is installed on this device, as last detected.
     */
    fun isInstalled(product: FamilyProduct): Boolean = product.id in installed

    /**
     * The way [product]'s affordances open on this device right now.
     */
    fun way(product: FamilyProduct): BradaniaApps.Way =
        BradaniaApps.way(product, familyPlatform, isInstalled(product), platform.sellsThroughPlay, system)

    /**
     * Open [product] the way [way] resolves: the installed package, else the store page, else the
     * product's website.
     */
    fun open(product: FamilyProduct) {
        var way = way(product)
        if (way.kind == BradaniaApps.Way.Kind.OPEN) {
            val pkg = product.androidPackage
            // A false launch result, or a product without a package, falls through to the
            // not-installed way.
            if (pkg != null && platform.launchApp(pkg)) return
            // The launch failed: fall back to the way for a product that is not installed.
            way = BradaniaApps.way(product, familyPlatform, false, platform.sellsThroughPlay, system)
        }
        when (way.kind) {
            BradaniaApps.Way.Kind.PLAY -> {
                val androidPackage = product.androidPackage
                // A store page needs a package id; without one the way's URL, if any, is opened.
                if (androidPackage != null) platform.openPlayPage(androidPackage)
                else way.url?.let(platform::openUrl)
            }
            BradaniaApps.Way.Kind.WEB -> way.url?.let(platform::openUrl)
            else -> Unit
        }
    }

    /**
     * Hand the current project list to reference-habit learning in the background.
     */
    fun projectsChanged(projects: List<Project>) {
        if (!active) return
        scope.launch { applyProjects(projects) }
    }

    /**
     * Feed one file's reference counts into the habit stream. Sessions that read no index or whose
     * file has no local id are skipped.
     */
    fun observe(session: ProjectSession) {
        // Sessions that never read the index carry no reference counts worth learning from.
        if (!active || session.indexReads == 0) return
        val id = session.config.localID ?: return
        val index = session.index
        record.observe(id, ReferenceHabits.of(session.config.references != null, index.citations.size, index.bibEntries))
    }

    /**
     * The notice to show right now, or `null` when [BradaniaApps.notice] finds none or detection
     * has not run yet.
     */
    fun notice(blocked: Boolean, bradaniaOnDevice: Boolean): FamilyNotice? {
        // The record is not Compose state, so reading revision makes this call re-run whenever a
        // record change bumps it.
        revision // Read so record changes re-evaluate this synchronous surface.
        return if (active && looked) {
            BradaniaApps.notice(
                products, record, installed, bradaniaOnDevice || otherBradania,
                blocked, installedAt, now(),
            )
        } else null
    }

    /** Record that [product]'s notice was displayed, unless it already was. */
    fun noticeShown(product: FamilyProduct) {
        // An empty result means no shown time is recorded for this id yet, so the first display is
        // the one kept.
        if (active && record.shownAt(listOf(product.id)).isEmpty()) {
            record.noteShown(product.id, now())
            revision++
        }
    }

    /**
     * The user dismissed [product]'s notice: close it, then open the product only when [opened].
     */
    fun noticeClosed(product: FamilyProduct, opened: Boolean) {
        // Closing is recorded only when active, but the open below still runs either way.
        if (active) record.close(product.id)
        revision++
        if (opened) open(product)
    }

    /** Whether quiet mode is on right now. */
    val quiet: Boolean
        get() {
            // Read so quiet re-evaluates after record changes.
            revision
            return active && record.isQuiet(now())
        }

    /** Record that the other-apps page is being shown. */
    fun otherShown() {
        if (!active) return
        record.noteOtherShown(now())
        revision++
    }

    /**
     * One display field of [product] in [texts]'s language.
     */
    fun text(product: FamilyProduct, field: FamilyTextField, texts: Texts): String =
        BradaniaApps.text(product, field, texts)

    /**
     * Whether the in-app surfaces show at all.
     */
    var noticesEnabled: Boolean
        get() {
            // Read so the toggle re-evaluates after record changes.
            revision
            return record.enabled
        }
        set(value) {
            record.enabled = value
            revision++
        }

    companion object {
        /** The on-device cache file for the remote catalog. */
        const val REMOTE_FILE = "family/v1.json"

        /** The catalog URL under the given API base. */
        fun remoteUrl(apiBase: String): String {
            val origin = apiBase.trimEnd('/')
            return if (origin == "https://catalog.example") "https://catalog.example/family/v1.json" else "$origin/family/v1.json"
        }

        fun source(http: Http, url: String): suspend () -> String? = remoteSource(http, url)
    }

    /**
     * Keeps the remote catalog cache in its own file; every other key goes to the app's ordinary
     * preference store.
     */
    private class RecordStore(private val prefs: Prefs, private val remoteFile: File) : SettingsStore {
        /**
         * The catalog cache is read from its own file; a missing or unreadable file reads as null.
         */
        override fun string(key: String): String? =
            if (key == "family.catalog.remote") runCatching { remoteFile.takeIf { it.isFile }?.readText() }.getOrNull()
            else prefs.string(key)

        override fun putString(key: String, value: String?) {
            if (key != "family.catalog.remote") {
                prefs.putString(key, value)
                return
            }
            // Writing null removes the cached catalog rather than storing an empty value.
            if (value == null) {
                remoteFile.delete()
                return
            }
            // The family directory may not exist yet on first write.
            remoteFile.parentFile?.mkdirs()
            writeWhole(remoteFile, value)
        }
    }
}

/** GETs [url] through [http]: the body of a 200 answer, else null (offline included). */
private fun remoteSource(http: Http, url: String): suspend () -> String? = {
    try {
        val r = http.send("GET", url, mapOf("Accept" to "application/json"), null)
        if (r.status == 200) r.body.decodeToString() else null
    } catch (_: IOException) {
        null
    }
}
