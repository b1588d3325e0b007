package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Project

/** Import the dialog's remote as a new local project, then hand the user to it. */
internal class GitImportAction(
    private val model: AppModel,
    private val remote: GitRemote,
    private val account: GitAccount,
    private val onDismiss: () -> Unit,
    private val onImported: (Project) -> Unit,
    private val name: MutableState<String>,
) {
    /**
     * If the import throws, nothing below runs, so the model is not reloaded and the dialog is not
     * dismissed.
     */
    suspend operator fun invoke() {
        val library = model.library
        val projectName = gitImportDialogName(name)
        val auth = model.git.auth(account)
        val project = library.importGit(remote, projectName, account, auth)
        // Reload before handing over, so the library already lists the new project.
        model.reload()
        onDismiss()
        onImported(project)
    }
}

/** The typed project name. */
private fun gitImportDialogName(name: MutableState<String>): String = name.value
