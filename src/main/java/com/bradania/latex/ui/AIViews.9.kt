package com.bradania.latex.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

@Composable
private fun suggestionApplyLabel(t: Texts) = Text(t.aiApplyCompile, fontWeight = FontWeight.SemiBold)

/** Label of the report button, drawn in the small text style. */
@Composable
private fun suggestionReportLabel(t: Texts, small: TextStyle) = Text(t.aiReport, style = small)

private fun selectModel(
    settings: OwnKeySettings,
    p: OwnKeyProvider,
    ai: AIModel,
    modelName: MutableState<String>,
    it: String,
) {
    // The visible field, the stored model for provider p and the change notice are updated
    // together.
    modelName.value = it
    settings.setModel(it, p)
    ai.changed()
}

// Model names are shown as they are.
private fun modelText(it: String): String = it

private fun modelNameChanged(modelName: MutableState<String>, it: String) {
    modelName.value = it
}

@Composable
private fun modelChoiceLabel(t: Texts) = Text(t.aiModel)

@Composable
private fun modelChoiceButton(t: Texts, open: () -> Unit) {
    TextButton(onClick = open) {
        // The down triangle marks that the button opens a list.
        Text(t.aiModel + " \u25be")
    }
}

/** Asks the provider which models it serves and fills the list in. */
private fun fetchModels(
    p: OwnKeyProvider,
    ai: AIModel,
    listed: MutableState<List<String>>,
    settings: OwnKeySettings,
    router: AIRouter,
    scope: CoroutineScope,
    url: MutableState<String>,
    modelName: MutableState<String>,
    key: MutableState<String>,
    t: Texts,
    status: MutableState<String>,
    working: MutableState<Boolean>,
) {
    runAction(settings, router, scope, ai, url, modelName, key, t, status, working, p) {
        // The list is replaced only when listModels() returns.
        listed.value = ai.router.listModels()
    }
}

@Composable
private fun fetchModelsLabel(t: Texts) = Text(t.aiFetchModels)

@Composable
private fun stopLabel(t: Texts) = Text(t.aiStop)

private fun useClick(
    p: OwnKeyProvider,
    ai: AIModel,
    t: Texts,
    settings: OwnKeySettings,
    url: MutableState<String>,
    modelName: MutableState<String>,
    key: MutableState<String>,
    status: MutableState<String>,
) {
    // Settings are stored first so that configuredEndpoint reflects the values just entered, not
    // the previously saved ones.
    keepSettings(settings, ai, url, modelName, key, p)
    val configured = ai.router.configuredEndpoint
    // Consent is recorded only when an endpoint is configured; otherwise the user is told setup is
    // needed, and ai.changed() runs in both cases.
    if (configured == null) {
        status.value = t.aiNeedsSetup
    } else {
        // Choosing to use the endpoint records consent for it.
        ai.router.recordConsent(configured)
    }
    ai.changed()
}

@Composable
private fun useLabel(t: Texts) = Text(t.aiUse)

private fun providerPicked(settings: OwnKeySettings, ai: AIModel, picked: OwnKeyProvider?) {
    // A null pick clears the stored provider id.
    settings.providerId = picked?.id
    ai.changed()
}

/**
 * With no provider chosen, the choose prompt is shown instead of a name.
 */
private fun providerName(t: Texts, it: OwnKeyProvider?): String = it?.name ?: t.aiChoose

private fun ownKeyUrlChanged(url: MutableState<String>, it: String) {
    url.value = it
}

@Composable
private fun ownKeyUrlLabel(t: Texts) = Text(t.aiUrl)

private fun ownKeyKeyChanged(key: MutableState<String>, it: String) {
    key.value = it
}

@Composable
private fun ownKeyHint(saved: Boolean, t: Texts, p: OwnKeyProvider) =
    Text(if (saved) t.aiKeySaved else if (p.needsKey) t.aiKey else t.aiKeyOptional)

@Composable
private fun ownKeyGetLabel(t: Texts) = Text(t.aiGetKey)

/** Runs a connection test against the configured endpoint. */
private fun ownKeyTest(
    p: OwnKeyProvider,
    ai: AIModel,
    t: Texts,
    status: MutableState<String>,
    settings: OwnKeySettings,
    router: AIRouter,
    scope: CoroutineScope,
    url: MutableState<String>,
    modelName: MutableState<String>,
    key: MutableState<String>,
    working: MutableState<Boolean>,
) {
    runAction(settings, router, scope, ai, url, modelName, key, t, status, working, p) {
        ai.router.ping()
        // Reached only if ping() returns without throwing, so a failed test never shows the
        // connected status.
        status.value = t.aiConnected
    }
}
