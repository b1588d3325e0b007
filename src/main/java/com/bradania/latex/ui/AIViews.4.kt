/*
 * Shows a Compose dialog where the user sets an own-key AI provider, its base address, model and
 * key. Typed values stay in remembered state until keep writes them into OwnKeySettings and calls
 * ai.changed(). Actions that reach the provider, such as loading models or activating, go through
 * run. run stores the fields first, checks the endpoint with the router, then launches the work
 * while working and status track progress and errors. If a key is already stored and the typed
 * address has changed, keepWithWarning raises a confirmation that replaces the whole dialog until
 * it is answered.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIFix
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Texts

/** Settings for using an own API key: provider address, model and key. */
@Composable
private fun AISettingsDialog(
    settings: OwnKeySettings, router: AIRouter, ai: AIModel, t: Texts,
    onDone: () -> Unit,
) {
    // When true, the address-change confirmation is drawn in place of the settings dialog.
    var warning by remember { mutableStateOf(false) }
    var url by remember { mutableStateOf(settings.typedUrl) }
    // The key field starts empty, so a stored key is never shown; the placeholder only hints
    // whether one exists.
    var key by remember { mutableStateOf("") }
    var modelName by remember { mutableStateOf(settings.model) }
    // Model names from the last successful load; null hides the pick list.
    var listed by remember { mutableStateOf<List<String>?>(null) }
    // Null and empty both hide the status line. switchTo sets it to "" to clear an old message.
    var status by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    var provider by remember { mutableStateOf(settings.provider) }
    val scope = rememberCoroutineScope()

    // Changing provider drops the loaded model list, because it belonged to the previous provider.
    fun switchTo(p: OwnKeyProvider) {
        provider = p
        listed = null
        status = ""
    }

    // Stores the typed address, model and key for the provider.
    fun keep(p: OwnKeyProvider) {
        // Only providers with a typed address store the URL field; for the others the field is not
        // shown.
        if (p.takesTypedUrl) settings.setTypedUrl(url, p)
        // A blank field leaves stored values in place, so an empty model or key never overwrites a
        // saved one.
        if (modelName.isNotBlank()) settings.setModel(modelName, p)
        if (key.isNotBlank()) {
            settings.setKey(key, p)
            key = "" // Clear the typed key once it is stored.
        }
        ai.changed()
    }

    /**
     * Stores the fields, then runs [body] against the provider's endpoint and shows any error
     *  in the status line.
     */
    fun run(p: OwnKeyProvider, body: suspend (OwnKeyEndpoint) -> Unit) {
        // If keepWithWarning raised the confirmation, nothing is stored and body is not run. The
        // user must answer the warning first.
        keepWithWarning(p)
        if (warning) return
        val e = settings.endpoint(p)
        // A missing endpoint or one the router rejects stops here with the setup hint. In that
        // case working stays false.
        if (e == null || !router.permits(e)) {
            status = t.aiNeedsSetup
            return
        }
        // working disables the action buttons until launchAction's onDone resets it, whether the
        // work succeeds or fails.
        working = true
        status = null
        launchAction(
            scope = scope,
            onError = { status = ai.message(t, it) },
            onDone = { working = false },
        ) { body(e) }
    }

    /** Asks before keeping a stored key for a changed address. */
    fun keepWithWarning(p: OwnKeyProvider) {
        if (!p.takesTypedUrl) {
            keep(p)
            return
        }
        // Trailing slashes are trimmed after normalizing, so addresses whose normalized forms
        // differ only by a final "/" count as unchanged. Two addresses that both normalize to null
        // also compare equal.
        val newUrl = normalizedBaseUrl(url)?.trimEnd('/')
        val oldUrl = normalizedBaseUrl(settings.typedUrl)?.trimEnd('/')
        // The warning is raised only when a key is already stored for this provider; with no
        // stored key the fields are kept at once.
        if (settings.key(p).isNotBlank() && newUrl != oldUrl) warning = true else keep(p)
    }

    // The remember calls run before this point, so cancelling the warning returns to the settings
    // dialog with its typed fields intact.
    if (warning) {
        AlertDialog(
            onDismissRequest = { warning = false },
            text = { Text(t.aiOwnKeyAddressChanged) },
            confirmButton = {
                TextButton(onClick = {
                    warning = false
                    settings.clearKey(provider)
                    keep(provider)
                    onDone()
                }) { Text(t.ok) }
            },
            dismissButton = { TextButton(onClick = { warning = false }) { Text(t.cancel) } },
        )
        return
    }

    @Composable
    fun PickProvider() {
        // Only providers with a typed address get a provider list. The current provider is one of
        // them, and its own button is disabled.
        if (!provider.takesTypedUrl) return
        Text(
            t.aiOwnKeyProvider + ":", style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 10.dp),
        )
        OwnKeyProvider.entries.filter { it.takesTypedUrl }.forEach { p ->
            BorderTextButton(providerName(t, p), enabled = p != provider, onClick = { switchTo(p) })
        }
    }

    @Composable
    fun PickModel() {
        Text(
            t.aiOwnKeyModel + ":", style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(top = 10.dp),
        )
        OutlinedTextField(
            modelName, { modelName = it },
            placeholder = { Text(provider.defaults.model) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        BorderTextButton(
            t.aiOwnKeyLoadModels,
            enabled = !working && (!provider.needsKey || key.isNotBlank() || settings.hasKey(provider)),
            onClick = {
                run(provider) {
                    // On failure, run's onError puts the message in the status line and listed
                    // keeps its previous value.
                    val found = ai.models(it)
                    listed = found
                    // Suggest a model when none is typed yet.
                    if (modelName.isBlank() && found.isNotEmpty()) modelName = OwnKeyModels.suggest(provider, found)
                }
            },
        )
        listed?.takeIf { it.isNotEmpty() }?.let { models ->
            Text(
                t.aiOwnKeyPickFrom, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
            models.forEach { name ->
                BorderTextButton(
                    name, enabled = name != modelName && !working,
                    onClick = { run(provider) { modelName = name } },
                )
            }
        }
    }

    // Dismissing the dialog stores the fields with keep directly, so no address-change warning is
    // raised on this path.
    AlertDialog(
        onDismissRequest = { keep(provider); onDone() },
        title = { Text(t.aiOwnKeyTitle) },
        text = {
            Column {
                Text(
                    t.aiOwnKeyExplain, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                PickProvider()
                if (provider.takesTypedUrl) {
                    Text(
                        t.aiOwnKeyUrl + ":", style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    OutlinedTextField(
                        url, { url = it }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                PickModel()
                Text(
                    t.aiOwnKeyKey + ":", style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 10.dp),
                )
                OutlinedTextField(
                    key, { key = it },
                    placeholder = {
                        Text(if (settings.hasKey(provider)) "••••••••" else t.aiOwnKeyNone)
                    },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Errors are drawn in the error color under the key field.
                status?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = { TextButton(onClick = { keepWithWarning(provider); if (!warning) onDone() }) { Text(t.ok) } },
        dismissButton = {
            Row {
                TextButton(
                    enabled = !working,
                    onClick = { run(provider) { ai.warm(it); onDone() } },
                ) { Text(t.aiActivate) }
                TextButton(onClick = { keepWithWarning(provider); onDone() }) { Text(t.cancel) }
            }
        },
    )
}

/**
 * Plain TextButton wrapped in a Row, used for the provider, model-loading and model-pick choices.
 */
@Composable
private fun BorderTextButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Row { TextButton(onClick, enabled = enabled) { Text(label) } }
}
