package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Texts
import com.bradania.latex.core.coedit.CoeditProject

/** Connect if needed, save the open file, sync, and surface a plain report. */
internal class GitSyncAction(
    private val git: GitProjectModel,
    private val remote: GitRemote,
    private val account: GitAccount,
    private val session: ProjectSession,
    private val shared: CoeditProject?,
    private val model: AppModel,
    private val managedBib: String?,
    private val t: Texts,
    private val message: MutableState<String>,
    private val addGitignore: MutableState<Boolean>,
    private val done: MutableState<String?>,
) {
    suspend operator fun invoke() {
        if (!git.isConnected) git.connect(remote, account)
        // Disk must hold the live text before the commit records it.
        session.save()
        shared?.willSyncGit()

        val typed = gitSyncDialogMessage(message)
        // A blank typed message falls back to the preview's message, then to "Update" when no
        // preview exists.
        val msg = typed.ifBlank { git.preview?.message ?: "Update" }
        val auth = model.git.auth(account)
        // A gitignore is added only when a preview offers it and the box is ticked.
        val ignore = git.preview?.offersGitignore == true && gitSyncDialogAddGitignore(addGitignore)

        val report = git.sync(msg, account, auth, ignore, managedBib)

        // Re-read the working tree from disk after the sync.
        session.reloadFromDisk()
        // The report is set only after the working tree and the shared project are reloaded.
        if (shared != null) {
            // A rescan failure must not mask the report of the sync.
            runCatching { shared?.scan() }
        }
        setGitSyncDialogDone(done, t.gitReport(report))
    }
}

/** The typed commit message. */
private fun gitSyncDialogMessage(message: MutableState<String>): String = message.value

/** Whether the gitignore box is ticked. */
private fun gitSyncDialogAddGitignore(addGitignore: MutableState<Boolean>): Boolean = addGitignore.value

private fun setGitSyncDialogDone(done: MutableState<String?>, text: String) {
    done.value = text
}
