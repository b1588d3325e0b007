package com.bradania.latex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

@Composable
private fun settingsDialogModelChoice(
    t: Texts,
    modelNameDelegate: MutableState<String>,
    settings: OwnKeySettings,
    ai: AIModel,
    urlDelegate: MutableState<String>,
    keyDelegate: MutableState<String>,
    router: AIRouter,
    statusDelegate: MutableState<String>,
    scope: CoroutineScope,
    listedDelegate: MutableState<List<String>>,
    workingDelegate: MutableState<Boolean>,
    p: OwnKeyProvider,
) {
    // Suggested models come first, then listed ones, and repeats are dropped keeping the first
    // place, e.g. suggested [a, b] plus listed [b, c] gives [a, b, c].
    val choices = (p.suggestedModels + listedDelegate.value).distinct()
    // Selection goes through chooseModel with settings and ai rather than only setting
    // modelNameDelegate as the free-text path does.
    if (p.filingNumber != null) {
        // 有备案号的服务商: 只从列表选模型, 不可手填.
        SettingChoice(
            title = t.aiModel,
            options = choices,
            selected = modelNameDelegate.value,
            onSelect = { chooseModel(settings, p, ai, modelNameDelegate, it) },
            label = { it },
        )
        // Returning here means these providers get no free-text field and no list-refresh button,
        // so listedDelegate is not reloaded from this branch.
        return
    }
    OutlinedTextField(
        value = modelNameDelegate.value,
        onValueChange = { modelNameDelegate.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(t.aiModel) },
    )
    // With no suggested or listed models the menu is left out and only the text field is shown.
    if (choices.isNotEmpty()) {
        ChoiceMenu(
            items = choices,
            selected = modelNameDelegate.value,
            onSelect = { modelNameDelegate.value = it },
            label = { it },
            trigger = { open ->
                TextButton(open) { Text(t.modelList, color = BradaniaBlue) }
            },
        )
    }
    // Disabled while workingDelegate is true, so a second load cannot start while one is running.
    TextButton(
        onClick = {
            loadModelList(
                p,
                ai,
                listedDelegate,
                settings,
                router,
                scope,
                urlDelegate,
                modelNameDelegate,
                keyDelegate,
                t,
                statusDelegate,
                workingDelegate,
            )
        },
        enabled = !workingDelegate.value,
    ) {
        Text(
            t.aiModelList,
            style = MaterialTheme.typography.labelSmall,
            color = BradaniaBlue,
        )
    }
}

@Composable
private fun settingsDialogUse(
    router: AIRouter,
    t: Texts,
    settings: OwnKeySettings,
    ai: AIModel,
    appModel: AppModel,
    urlDelegate: MutableState<String>,
    modelNameDelegate: MutableState<String>,
    keyDelegate: MutableState<String>,
    statusDelegate: MutableState<String>,
    workingDelegate: MutableState<Boolean>,
    p: OwnKeyProvider,
) {
    val configuredEndpoint = router.configuredEndpoint
    // Revoking is offered only for an endpoint that is both configured and consented to; otherwise
    // the test-connection button is shown.
    if (configuredEndpoint != null && router.hasConsent(configuredEndpoint)) {
        Text(
            text = t.aiInUse(configuredEndpoint.displayName),
            fontWeight = FontWeight.SemiBold,
        )
        TextButton(
            onClick = {
                // 撤销: 删该主机同意并把引擎退回本机.
                settings.revokeConsent(configuredEndpoint.host)
                settings.setEngine(AIEngine.THIS_DEVICE)
                ai.changed()
            },
        ) {
            Text(t.aiRevokeAuth, color = MaterialTheme.colorScheme.error)
        }
        // The local-network footer needs both a computer host and an endpoint on the local
        // network.
        if (appModel.computerHost != null && configuredEndpoint.onLocalNetwork) {
            Footer(t.hostLocal(configuredEndpoint.displayName))
        }
    } else {
        // This shares workingDelegate with the model-list button, so a test and a list load never
        // run together.
        Button(
            onClick = {
                applyOwnKey(
                    p,
                    ai,
                    t,
                    settings,
                    urlDelegate,
                    modelNameDelegate,
                    keyDelegate,
                    statusDelegate,
                )
            },
            enabled = !workingDelegate.value,
        ) {
            Text(t.aiTestConnection, color = BradaniaBlue)
        }
    }
}

@Composable
private fun settingsDialogOwnKey(
    t: Texts,
    router: AIRouter,
    provider: OwnKeyProvider,
    settings: OwnKeySettings,
    ai: AIModel,
    urlDelegate: MutableState<String>,
    keyDelegate: MutableState<String>,
    modelNameDelegate: MutableState<String>,
    statusDelegate: MutableState<String>,
    scope: CoroutineScope,
    appModel: AppModel,
    listedDelegate: MutableState<List<String>>,
    workingDelegate: MutableState<Boolean>,
) {
    SettingsSection(t.aiOwnKey) {
        OwnKeyContent(
            t,
            router,
            provider,
            settings,
            ai,
            urlDelegate,
            keyDelegate,
            modelNameDelegate,
            statusDelegate,
            scope,
            appModel,
            listedDelegate,
            workingDelegate,
        )
    }
}

/**
 * Reading value during composition makes the caller recompose when the state changes.
 */
private fun consentAccepts(acceptsDelegate: MutableState<Boolean>): Boolean = acceptsDelegate.value

private fun setConsentAccepts(acceptsDelegate: MutableState<Boolean>, accepts: Boolean) {
    acceptsDelegate.value = accepts
}

private fun fixCardOpen(openDelegate: MutableState<Boolean>): Boolean = openDelegate.value

private fun setFixCardOpen(openDelegate: MutableState<Boolean>, open: Boolean) {
    openDelegate.value = open
}

private fun fixCardBlocked(blockedDelegate: MutableState<AIBlocked>): AIBlocked = blockedDelegate.value
