package com.bradania.latex.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bradania.latex.core.GitHost
import com.bradania.latex.core.GitRemote

/**
 * Which account to use for this remote: pick one stored for the server, or add a
 * new one. "No account" is not offered; the first account is selected automatically.
 */
@Composable
private fun GitAccountChoice(model: AppModel, remote: GitRemote, selected: String, onSelect: (String?) -> Unit) {
    val t = LocalTexts.current
    var adding by remember { mutableStateOf(false) }
    val mine = model.git.accountsFor(remote.server)

    // Keep a real account selected: fall back to the first one when the current
    // selection is not among the server's accounts. Runs again when the server or
    // the number of accounts changes.
    LaunchedEffect(remote.server, mine.size) {
        // With no accounts for the server, firstOrNull yields null, so onSelect receives null and
        // the selection is cleared rather than left pointing at another server's account.
        if (mine.none { it.id == selected }) onSelect(mine.firstOrNull()?.id)
    }

    // The heading appears only when there are accounts to list, but the add button below always
    // shows.
    if (mine.isNotEmpty()) Text(t.gitAccount, style = MaterialTheme.typography.titleSmall)
    mine.forEach { a ->
        Row(Modifier.fillMaxWidth().selectable(a.id == selected, onClick = { onSelect(a.id) }), verticalAlignment = Alignment.CenterVertically) {
            // Both the row and the radio button select the same account, so a tap anywhere on the
            // row counts.
            RadioButton(a.id == selected, onClick = { onSelect(a.id) })
            Text(a.name)
        }
    }
    TextButton({ adding = true }) { Icon(Icons.Default.Add, null); Text(t.gitAddAccount) }
    if (remote.host == GitHost.OVERLEAF) Footer(t.gitOverleafPlan)

    if (adding) {
        // A newly added account becomes the selection through onSelect; hiding the dialog happens
        // only through onDismiss.
        GitAccountDialog(model, remote.host, remote.server, onAccount = { onSelect(it.id) }, onDismiss = { adding = false })
    }
}
