package com.bradania.latex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.Texts

/**
 * With rules null, only the lead text and the bullets are shown.
 */
@Composable private fun aiConsentDialogBody(
    t: Texts, rules: MainlandAIConfig?, model: AppModel,
    accepts: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Capped at 520dp and scrollable, so the fixed bullet list can't push the dialog past the
    // screen.
    Column(
        Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(t.aiConsentLead)
        listOf(t.aiConsentWhat, t.aiConsentAccount, t.aiConsentNoRelay, t.aiConsentPerAsk,
            t.aiConsentResults, t.aiConsentPolicy).forEach { bullet ->
            Text("• $bullet", style = MaterialTheme.typography.bodyMedium)
        }
        // The terms link and the accept switch only appear when mainland rules apply.
        rules?.let { rules ->
            rules.termsUrl?.let { url ->
                TextButton({ model.platform.openUrl(url) }) {
                    // Runs inside the TextButton content lambda, so this is the button's RowScope.
                    aiConsentDialogTermsLabel(t, this)
                }
            }
            // The switch depends only on rules being non-null, so it still shows when termsUrl is
            // null and no link is drawn. Its value is read from and written to the caller's
            // accepts state.
            SettingSwitch(t.aiTermsAccept, aiConsentDialogAccepted(accepts)) { v -> aiConsentDialogAcceptChanged(accepts, v) }
        }
    }
}

// region AI consent dialog
@Composable
private fun aiConsentDialogRecompose(
    model: AppModel,
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
) {
    AIConsentDialog(model, onAgree, onDismiss)
}

// endregion

// region AI fix card
@Composable
private fun aiFixCardRecomposeA(
    model: AppModel, fixes: AIFixModel, issue: com.bradania.latex.core.CompileIssue,
    onPlans: () -> Unit, onSettings: () -> Unit, onCompile: () -> Unit,
) {
    AIFixCard(model, fixes, issue, onPlans, onSettings, onCompile)
}

@Composable private fun aiFixCardSettingsLabel(t: Texts, rowScope: RowScope) {
                        Text(t.aiSettings)
}

@Composable private fun aiFixCardCancelLabel(t: Texts, rowScope: RowScope) {
                        Text(t.cancel)
}

@Composable private fun aiFixCardSentText(entry: AIFixModel.Entry, small: androidx.compose.ui.text.TextStyle) {
                                // Monospace and a forced left-to-right direction keep the sent
                                // text in its own character order, even when the surrounding
                                // layout runs right to left.
                                Text(entry.sent, style = small.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr))
}

@Composable
private fun aiFixCardRecomposeB(
    model: AppModel, fixes: AIFixModel, issue: com.bradania.latex.core.CompileIssue,
    onPlans: () -> Unit, onSettings: () -> Unit, onCompile: () -> Unit,
) {
    AIFixCard(model, fixes, issue, onPlans, onSettings, onCompile)
}

@Composable private fun suggestionUndoLabel(t: Texts, rowScope: RowScope) {
                Text(t.aiUndo, fontWeight = FontWeight.SemiBold)
}

@Composable private fun suggestionApplyLabel(t: Texts, rowScope: RowScope) {
                Text(t.aiApply, fontWeight = FontWeight.SemiBold)
}
// endregion
