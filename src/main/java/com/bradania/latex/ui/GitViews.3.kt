package com.bradania.latex.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.bradania.latex.core.GitRemote
import com.bradania.latex.core.Project

// Dialog that imports a project from a git remote; keeps the form state and shows the dialog.
@Composable
fun GitImportDialog(model: AppModel, onImported: (Project) -> Unit, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    // Work launched here is cancelled when the dialog leaves the composition, cutting off any
    // import still running.
    val scope = rememberCoroutineScope()
    // Form values live only while the dialog is shown; reopening it starts with empty fields.
    val url = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val accountId = remember { mutableStateOf<String?>(null) }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Parsed again on every recomposition, so the remote always follows the current URL text.
    val remote = GitRemote.parse(importDialogUrl(url))
    // Account currently selected in the form, if any
    val account = model.git.accounts.firstOrNull { it.id == importDialogAccountId(accountId) }
    AlertDialog(
        onDismissRequest = { importDialogDismiss(onDismiss, working) },
        title = { importDialogTitle(t) },
        text = {
            importDialogText(remote, t, model, url, name, accountId, problem)
        },
        confirmButton = {
            importDialogConfirm(remote, account, scope, t, model, onDismiss, onImported, working, problem, name)
        },
        dismissButton = { importDialogDismissButton(onDismiss, working, t) }
    )
}
