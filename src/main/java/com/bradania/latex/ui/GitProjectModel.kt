package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateOf

import com.bradania.latex.core.FolderWorkingTree
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitAuth
import com.bradania.latex.core.GitConflict
import com.bradania.latex.core.GitError
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.GitRepository
import com.bradania.latex.core.GitSync

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Compose state for a project folder's Git repository, its remote, and a running sync. */
class GitProjectModel(private val dir: File) {

    /**
     * A folder that cannot be opened gives null, so refresh does nothing and sync throws NotFound.
     */
    private val _repository = mutableStateOf<GitRepository?>(
        runCatching { GitAccountsModel.backend.open(dir) }.getOrNull())
    val repository: GitRepository? get() = _repository.value

    /** The remote parsed from the repository's remote URL, or null when there is none or it cannot be read. */
    private val _remote = mutableStateOf(runCatching { _repository.value?.remoteURL() }.getOrNull()?.let { GitRemote.parse(it) })

    val remote: GitRemote? get() = _remote.value
    val isConnected: Boolean get() = _remote.value != null
    /** True when a remote is bound to the project. */
    val bound: Boolean get() = isConnected

    /** The account matching the remote's server, taking into account the one recorded in the repository's settings. */
    fun account(accounts: GitAccountsModel): GitAccount? {
        val server = _remote.value?.server ?: return null
        return GitAccount.matching(
            server, runCatching { repository?.setting("bradania.account") }.getOrNull(), accounts.accounts)
    }

    /** True while [sync] runs. */
    private val _working = mutableStateOf(false)
    val working: Boolean get() = _working.value

    /** The conflicts a running sync is waiting on in [ask], or null when none is pending. */
    private val _conflicts = mutableStateOf<List<GitConflict>?>(null)
    val conflicts: List<GitConflict>? get() = _conflicts.value
    private var answering: CompletableDeferred<Map<String, ByteArray?>?>? = null

    /** The pending changes computed by the last [refresh]. */
    private val _preview = mutableStateOf<GitSync.Preview?>(null)
    val preview: GitSync.Preview? get() = _preview.value

    suspend fun refresh(managedBib: String?) {
        // Without a repository the previous preview is kept.
        val repo = repository ?: return
        _preview.value = withContext(Dispatchers.IO) { GitSync(repo, FolderWorkingTree(dir), managedBib).preview() }
    }

    /** Connects the project to [remote] using [account] and keeps the resulting repository and remote. */
    suspend fun connect(remote: GitRemote, account: GitAccount) {
        _repository.value = withContext(Dispatchers.IO) {
            GitSync.connect(dir, remote.url, account.id, GitAccountsModel.backend)
        }
        // Reached only after connect returns, so a failing connect leaves repository and remote
        // unchanged.
        _remote.value = remote
    }

    /**
     * Runs a sync of the project on the IO dispatcher, asking for conflict resolutions through [ask].
     * [working] is set for the whole operation; after a successful run the preview is refreshed, and a
     * failure of that refresh is ignored.
     */
    suspend fun sync(
        message: String,
        account: GitAccount,
        auth: GitAuth?,
        addGitignore: Boolean,
        managedBib: String?,
    ): GitSync.Report {
        // Thrown before working is set, so a missing repository leaves working false.
        val repo = repository ?: throw GitError.NotFound()
        _working.value = true
        try {
            val report = withContext(Dispatchers.IO) {
                GitSync(repo, FolderWorkingTree(dir), managedBib)
                    .run(message, account.signature, auth, addGitignore, ::ask)
            }
            // A failing refresh must not hide the finished sync's report, so its error is dropped.
            runCatching { refresh(managedBib) }
            return report
        } finally {
            _working.value = false
        }
    }

    /** The wording of the last [push]'s report, or null before the first. */
    private val _status = mutableStateOf<String?>(null)
    val status: String? get() = _status.value

    /**
     * Connects to [remote] when no remote is bound yet, then syncs with [account] through the sync
     * dialog's [GitSyncAction], keeping the report's wording as [status].
     */
    suspend fun push(
        model: AppModel,
        session: ProjectSession,
        account: GitAccount,
        remote: GitRemote,
        message: String,
        addGitignore: Boolean,
        managedBib: String?,
    ) {
        GitSyncAction(this, remote, account, session, session.coedit, model, managedBib, model.texts,
            mutableStateOf(message), mutableStateOf(addGitignore), _status)()
    }

    /** Completes the pending [ask] with [answers] and clears the shown conflicts. */
    fun answer(answers: Map<String, ByteArray?>?) {
        _conflicts.value = null
        // When no ask is pending, answering is null and nothing is completed.
        answering?.complete(answers)
        answering = null
    }

    /**
     * Suspends the sync until answer() completes the stored deferred; working stays true for the
     * whole wait.
     */
    private suspend fun ask(conflicts: List<GitConflict>): Map<String, ByteArray?>? {
        val deferred = CompletableDeferred<Map<String, ByteArray?>?>()
        answering = deferred
        _conflicts.value = conflicts
        return deferred.await()
    }
}
