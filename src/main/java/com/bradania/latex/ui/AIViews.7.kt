package com.bradania.latex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.Texts

// Pieces of the AI consent dialog: its title, its button labels and buttons,
// and the terms row with its checkbox handler.

@Composable
private fun aiConsentDialogTitle(texts: Texts) {
    Text(texts.aiConsentTitle)
}

/**
 * Writing this state recomposes the accept button, which reads it to decide whether it is enabled.
 */
private fun aiConsentDialogAcceptChanged(accepts: MutableState<Boolean>, checked: Boolean) {
    accepts.value = checked
}

@Composable
private fun RowScope.aiConsentDialogTermsLabel(texts: Texts) {
    Text(texts.aiTermsRead)
}

@Composable
private fun RowScope.aiConsentDialogCancelLabel(texts: Texts) {
    Text(texts.cancel)
}

@Composable
private fun aiConsentDialogDismissButton(onDismiss: () -> Unit, texts: Texts) {
    TextButton(
        onClick = onDismiss,
        content = { aiConsentDialogCancelLabel(texts) },
    )
}

@Composable
private fun RowScope.aiConsentDialogAgreeLabel(texts: Texts) {
    Text(texts.aiConsentAgree, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun aiConsentDialogAcceptButton(
    rules: MainlandAIConfig?,
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
    accepts: MutableState<Boolean>,
    texts: Texts,
) {
    // Without mainland rules the terms need no explicit acceptance.
    val allowAccept = rules == null || accepts.value
    // Keyed on both callbacks, so the click lambda keeps its identity across recompositions and is
    // rebuilt only when either callback changes.
    val acceptConsent = remember(onAgree, onDismiss) {
        {
            // onAgree always runs before onDismiss asks the dialog to close.
            onAgree()
            onDismiss()
        }
    }
    TextButton(
        onClick = acceptConsent,
        enabled = allowAccept,
        content = { aiConsentDialogAgreeLabel(texts) },
    )
}
