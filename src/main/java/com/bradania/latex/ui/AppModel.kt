package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.CompileClient
import com.bradania.latex.core.CompileToken
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Project
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ProjectLibrary
import com.bradania.latex.core.BradaniaApi
import com.bradania.latex.core.BradaniaTokenService
import com.bradania.latex.core.SamplePaper
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.StaticTokenSource
import com.bradania.latex.core.Texts
import com.bradania.latex.core.TokenSource
import com.bradania.latex.core.coedit.SecretCoeditSecrets
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * The whole session. Opened folders are remembered by path and read back
 * in place.
 */
class AppModel(
    /** Everything this platform can do. */
    val platform: Platform,
    /** Optional override for pointing at a development server. */
    devOverride: Pair<String, String>? = null,
    /** Whether update checks run and the computer host starts on launch. */
    checkUpdates: Boolean = true,
) {
    val settings = AppSettings(platform.prefs, devOverride).apply {
        allowSaved = platform.isDevelopment
        // A blank value counts as unset.
        coeditOverride = java.lang.System.getenv("BRADANIA_LATEX_DEV_COEDIT")
            ?.takeIf { it.isNotBlank() }
    }
    var texts by mutableStateOf(Texts.forLanguages(platform.uiLanguages))
        private set
    /** Held separately from `texts`, so screens reading it recompose
     *  when the choice changes. */
    var language by mutableStateOf(platform.appLanguage)
        private set

    fun changeLanguage(to: AppLanguage?) {
        platform.appLanguage = to
        languagesChanged()
    }

    /** Re-read the locale setting after the platform says it changed. */
    fun languagesChanged() {
        language = platform.appLanguage
        val now = Texts.forLanguages(platform.uiLanguages)
        // Compare locales too, not just the language.
        if (now.language != texts.language || now.locale != texts.locale) {
            texts = now
        }
    }
    val library = ProjectLibrary(platform.projectsRoot)
    val history = HistoryStore(platform.historyRoot, settings.historyLimits)

    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val api = BradaniaApi(platform.client, base = platform.apiBase)
    val account = AccountModel(api, platform.sessions) { planChanged() }

    val coediting = Coediting(
        account = account,
        api = api,
        settings = settings,
        libraryRoot = platform.projectsRoot,
        root = platform.coeditRoot,
        secrets = SecretCoeditSecrets(platform.secrets),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    )
    init {
        coediting.prepare()
    }

    /** This device's purchase family. Created before `billing`, which is handed it. */
    val family = FamilyModel(account, platform.prefs, platform.familyFolder).also {
        // Entitlement events from the account go to this family model.
        account.onEntitlement = { event -> it.entitlementChanged(event) }
        it.launched(platform.client.version)
    }
    val billing = platform.billing(account, family)

    private var lastCheck = 0L
    val bradania = BradaniaModel(platform, account, settings)
    val citationAlerts = CitationAlertsModel(bradania, platform.prefs)
    val git = GitAccountsModel(platform.prefs, platform.secrets)
    val bradaniaApps = BradaniaAppsModel(
        platform,
        checkUpdates,
    )

    /**
     * Folders the user opened. On launch only the ones that still exist
     * are kept.
     */
    var openedFolders by mutableStateOf(
        platform.prefs.list(OPENED_FOLDERS)
            .map(::File)
            .filter { it.isDirectory }
    )
        private set
    var projects: List<Project> by mutableStateOf(emptyList())
        private set

    private fun keepOpenedFolders(folders: List<File>) {
        openedFolders = folders
        platform.prefs.putList(OPENED_FOLDERS, folders.map { it.path })
    }
    /**
     * Every plan other than FREE counts as pro.
     */
    val hasPro get() = account.plan != Plan.FREE
    /** History needs both the setting and a paid plan. */
    val keepsHistory get() = settings.keepsHistory && hasPro

    val updates = AppUpdateModel.of(platform, checkUpdates)
    /**
     * `math` is declared below this line, so the `modelHere` lambda only works once construction
     * is done. AIModel must not call it while being built.
     */
    val ai = AIModel(platform, mathOnDevice = { math.modelHere }, rules = { updates.mainlandRules })
    val math: MathReader = MathReader(platform, account, ai)
    /** Only where the platform offers a computer door. */
    val computerHost: ComputerHostModel? = platform.computerDoor?.let {
        ComputerHostModel(platform, it, ai, math, updates)
    }
    val onboarding = Onboarding(platform.prefs)

    /** Set once the family check has been asked for. */
    @Volatile
    private var familyAsked = false

    /**
     * `reload` must run before `onboarding.launched`, which reads the loaded projects.
     */
    init {
        applyHistoryLimits()
        reload()
        onboarding.launched(projects.isNotEmpty(), account.session != null)
        // The lambda reads `projects` on every call, so later reloads are seen.
        bradania.projects = { projects }
        bradania.start()
        if (checkUpdates) computerHost?.start()
    }

    fun resumed() {
        bradania.resumed()
        citationAlerts.resumed()
        coediting.foreground()
        if (account.session == null) return
        // Billing is re-checked at most once a minute, unless a purchase is waiting.
        val now = java.lang.System.currentTimeMillis()
        // `lastCheck` starts at 0, so the first signed-in resume always checks. A resume 30
        // seconds after a check is skipped unless a purchase is waiting.
        if (!billing.waiting && now - lastCheck < 60_000L) return
        lastCheck = now
        background.launch {
            // Each step is wrapped on its own, so a failed sync still lets the check run.
            runCatching { billing.sync(false) }
            runCatching { billing.check() }
        }
    }

    fun applyHistoryLimits() {
        history.limits = settings.historyLimits
        background.launch { runCatching { history.prune() } }
    }

    /** The bytes the kept versions take on disk. */
    fun historyUsage(): Long = history.usage()

    /** Deletes every project's history. */
    suspend fun deleteAllHistory() = withContext(Dispatchers.IO) { history.removeAll() }

    fun reload() {
        projects = library.projects(openedFolders)
        bradaniaApps.projectsChanged(projects)
    }

    fun createSample(texts: Texts = this.texts): Project =
        library.createSample(texts.sampleName, SamplePaper.load(texts.language, platform::bundled))

    /** The existing sample project, or a new one. */
    fun demoProject(): Project =
        projects.firstOrNull { it.name.startsWith(texts.sampleName) } ?: createSample()

    val showsBradaniaCard
        get() = onboarding.showsBradaniaCard(account.proOwned, family.silenced, bradaniaApps.quiet)

    fun bradaniaCardAppeared() {
        if (onboarding.bradaniaCardAppeared()) {
            bradaniaApps.otherShown()
        }
    }

    fun lookForBradania() {
        if (onboarding.bradaniaCardDone) return
        background.launch {
            // If the platform lookup fails, it counts as finding no apps.
            onboarding.sawBradania(runCatching { platform.bradaniaApps() }.getOrDefault(emptyList()))
            // The family check is asked for at most once, and only when signed in.
            if (account.session != null && !familyAsked && !onboarding.bradaniaCardDone) {
                // Set before `check`, so a failing check is not asked for again.
                familyAsked = true
                family.check()
                if (family.eligible) {
                    onboarding.sawBradania(listOf("account"))
                }
            }
        }
    }

    /** Puts the folder first, keeping one entry per canonical path. */
    fun addFolder(dir: File) {
        // `distinctBy` keeps the first match, so a folder already in the list moves to the front.
        // Adding b to [a, b] gives [b, a].
        keepOpenedFolders((listOf(dir) + openedFolders).distinctBy { it.canonicalPath })
        reload()
    }

    fun remove(project: Project) {
        coediting.forget(project.dir)
        // Read before deleting, because the server and local IDs are still needed afterwards.
        val config = ProjectConfig.read(project.dir)
        val serverId = config?.serverID
        // A deleted project also loses its history. A project that is not deleted only drops out
        // of the opened folders.
        if (library.delete(project)) {
            config?.localID?.let { id ->
                background.launch { runCatching { history.remove(id) } }
            }
        } else {
            // Not deleted from the library: just stop showing the opened folder.
            keepOpenedFolders(openedFolders.filter { it.canonicalPath != project.dir.canonicalPath })
        }
        reload()
        bradania.publishSoon(0L)
        if (serverId != null) {
            // Taken here, before the coroutine starts, so `cached` is read on the caller's thread.
            val c = client()
            background.launch { runCatching { c.deleteProject(serverId) } }
        }
    }

    /** The last client, keyed by the server it talks to. */
    private var cached: Pair<String, CompileClient>? = null
    /** Set when the client uses the Bradania token service. */
    private var tokenService: BradaniaTokenService? = null

    fun client(): CompileClient {
        val key = if (settings.usesDevServer) "dev:${settings.serverUrl}:${settings.serverToken}" else "bradania"
        // The production key ignores the session, so one client serves every sign-in. Dev keys
        // include the URL and token, so changing either builds a new client.
        cached?.let { (k, client) -> if (k == key) return client }

        val source: TokenSource = if (settings.usesDevServer) {
            StaticTokenSource(settings.serverToken, settings.serverUrl)
        } else {
            val svc = BradaniaTokenService(
                endpoint = "${platform.apiBase}/api/latex/token",
                proofs = {
                    val capabilities = JsonObject(emptyMap())
                    val token = account.session?.token ?: throw SignInRequired()
                    BradaniaTokenService.Proofs(capabilities, token)
                },
            )
            // Remembered so `planChanged` can invalidate it. The dev branch never sets it.
            tokenService = svc
            SessionTokens(svc)
        }
        val client = CompileClient(source)
        cached = key to client
        return client
    }

    /** A plan change invalidates whatever the cached credential was minted under. */
    fun planChanged() {
        tokenService?.invalidate()
    }

    /** Ends the session when the token service says it is no longer valid. */
    private inner class SessionTokens(private val inner: BradaniaTokenService) : TokenSource {
        override suspend fun token(refresh: Boolean): CompileToken = try {
            inner.token(refresh)
        } catch (e: BradaniaTokenService.TokenError.Refused) {
            // Only a 401 with code "session_invalid" ends the session. Every other refusal is
            // rethrown unchanged.
            if (e.status == 401 && e.code == "session_invalid") {
                account.sessionEnded()
                throw SignInRequired()
            }
            throw e
        }
    }

    private companion object {
        const val OPENED_FOLDERS = "openedFolders"
    }
}
