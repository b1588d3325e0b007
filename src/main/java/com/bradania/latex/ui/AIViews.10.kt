package com.bradania.latex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/**
 * The own-key AI settings: the provider choice and, once a [provider] is chosen, its
 * notes, the URL and key fields, the model choice, the test button with its status
 * line, and the controls to use the provider.
 */
@Composable
private fun aiSettingsOwnKeyContent(
    texts: Texts,
    router: AIRouter,
    provider: OwnKeyProvider?,
    settings: OwnKeySettings,
    ai: AIModel,
    url: MutableState<String>,
    key: MutableState<String>,
    modelName: MutableState<String>,
    status: MutableState<String>,
    scope: CoroutineScope,
    model: AppModel,
    listed: MutableState<List<String>>,
    working: MutableState<Boolean>,
) {
    val current = provider
    // The option list starts with null, so "no provider" can be picked, and the label lambda has
    // to handle null.
    SettingChoice(
        title = texts.aiProvider,
        options = listOf<OwnKeyProvider?>(null) + router.providers,
        selected = current,
        onSelect = remember(settings, ai) {
            { picked: OwnKeyProvider? -> aiSettingsPickProvider(settings, ai, picked) }
        },
        label = remember(texts) {
            { option: OwnKeyProvider? -> aiSettingsProviderLabel(texts, option) }
        },
    )
    // Everything below needs a chosen provider, so with none only the provider choice is shown.
    if (current == null) return
    /* filing details of the provider and the region's online number, when known */
    current.filedService?.let { service ->
        val number = current.filingNumber ?: ""
        Footer(texts.aiFiling(service, number))
    }
    router.region.mainlandRules?.onlineNumber?.let { number ->
        Footer(texts.aiOnlineNumber(number))
    }
    /* providers that take a typed base URL get an address field */
    if (current.takesTypedUrl) {
        OutlinedTextField(
            value = aiSettingsUrl(url),
            onValueChange = remember(url) { { value: String -> aiSettingsUrlChanged(url, value) } },
            modifier = Modifier.fillMaxWidth(),
            label = { aiSettingsUrlLabel(texts) },
            singleLine = true,
        )
        val given = aiSettingsUrl(url)
        // A blank field gets no warning. Only typed text that OwnKeyProvider.normalizedBaseUrl
        // rejects shows the invalid-URL line.
        if (given.isNotBlank() && OwnKeyProvider.normalizedBaseUrl(given) == null) {
            ProblemText(texts.aiUrlInvalid)
        }
    }
    if (current.takesKey) {
        // The label reports whether a key is already stored for this provider, even when the field
        // itself is empty.
        val keySaved = settings.key(current) != null
        OutlinedTextField(
            value = aiSettingsKey(key),
            onValueChange = remember(key) { { value: String -> aiSettingsKeyChanged(key, value) } },
            modifier = Modifier.fillMaxWidth(),
            label = { aiSettingsKeyLabel(keySaved, texts, current) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // The key-page link appears only for providers that define a keyPage.
        current.keyPage?.let { page ->
            TextButton(
                onClick = remember(model, page) { { model.platform.openUrl(page) } },
                content = { aiSettingsKeyPageLabel(texts, this) },
            )
        }
    }
    aiSettingsModelChoice(
        texts = texts,
        modelName = modelName,
        settings = settings,
        ai = ai,
        url = url,
        key = key,
        router = router,
        status = status,
        scope = scope,
        listed = listed,
        working = working,
        provider = current,
    )
    // The test button is disabled while working is set, so a second test cannot start while one is
    // running.
    OutlinedButton(
        onClick = remember(
            settings, url, modelName, key, ai, router, status, texts, scope, current,
        ) {
            {
                aiSettingsRunTest(
                    provider = current,
                    ai = ai,
                    texts = texts,
                    status = status,
                    settings = settings,
                    router = router,
                    scope = scope,
                    url = url,
                    modelName = modelName,
                    key = key,
                    working = working,
                )
            }
        },
        enabled = !aiSettingsWorking(working),
        content = { Text(texts.aiTest) },
    )
    // The status line is drawn only when aiSettingsStatus returns a value.
    aiSettingsStatus(status)?.let { line ->
        Text(text = line, style = MaterialTheme.typography.bodySmall)
    }
    aiSettingsUse(
        router = router,
        texts = texts,
        settings = settings,
        ai = ai,
        model = model,
        url = url,
        modelName = modelName,
        key = key,
        status = status,
        working = working,
        provider = current,
    )
}

/**
 * Click on the fix card's ask button: a free account is sent to the plans; otherwise
 * the fix task is routed and either asked or its block reason kept.
 */
private fun aiFixAskClick(
    model: AppModel,
    onPlans: () -> Unit,
    ai: AIModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    texts: Texts,
    blocked: MutableState<AIBlocked?>,
) {
    // The plan check comes before routing, so a free account never reaches the router and never
    // sets or clears a block reason.
    if (model.account.plan == Plan.FREE) {
        onPlans()
    } else {
        when (val routing = ai.router.route(AITask.FIX)) {
            is AIRouting.Ready -> {
                // Clear any earlier block reason before asking, so a refusal from a previous click
                // does not stay shown next to a new request.
                blocked.value = null
                fixes.ask(issue, routing.route, texts)
            }
            /* routing refused: remember the reason */
            is AIRouting.Blocked -> blocked.value = routing.reason
        }
    }
}

/**
 * This uses the same plan test as aiFixAskClick, so the Pro mark appears exactly when the click
 * opens the plans.
 */
@Composable
private fun RowScope.aiFixAskButtonLabel(model: AppModel, texts: Texts) {
    /* free accounts see that asking needs Pro */
    Text(
        if (model.account.plan == Plan.FREE) "✦ ${texts.aiAsk} · Pro"
        else "✦ ${texts.aiAsk}",
    )
}
