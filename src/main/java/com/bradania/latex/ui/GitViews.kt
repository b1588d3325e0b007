package com.bradania.latex.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.GitAccount
import com.bradania.latex.core.GitHubDeviceFlow
import com.bradania.latex.core.Texts

/**
 * The default GitHubDeviceFlow is remembered, so one instance lives across recompositions.
 */
@Composable
fun GitAccountsDialog(
    model: AppModel,
    gitHub: GitHubDeviceFlow = remember { GitHubDeviceFlow() },
    onDismiss: () -> Unit,
) {
    val t = LocalTexts.current
    var adding by remember { mutableStateOf(false) }
    SettingsPage(title = t.gitAccounts, onBack = onDismiss, 0.dp) {
        gitAccountsContent(model, t, { adding = true }, this)
    }

    // The add-account dialog is shown on top of the accounts page.
    if (adding) {
        // Choosing an account needs no action on this page, so the callback ignores it. Remember
        // keeps the same lambda across recompositions.
        val onChosenAccount = remember { { _: GitAccount -> } }
        val onCloseAdding = remember { { adding = false } }
        GitAccountDialog(
            model = model,
            gitHub = gitHub,
            onChosen = onChosenAccount,
            onClose = onCloseAdding,
        )
    }
}

/**
 * Other errors show their message, or the class's simple name when the message is null.
 */
private fun Texts.gitHubSignInFailed(error: Throwable): String = when (error) {
    is GitHubDeviceFlow.Failure.Denied -> gitHubDenied
    is GitHubDeviceFlow.Failure.Expired -> gitHubExpired
    is GitHubDeviceFlow.Failure.Refused -> gitHubFailed(error.reason)
    else -> gitHubFailed(error.message ?: error.javaClass.simpleName)
}
