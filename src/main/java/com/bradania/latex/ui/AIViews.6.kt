package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

@Composable
private fun AIFixCardAskButton(
    model: AppModel, onPlans: () -> Unit, ai: AIModel,
    blocked: MutableState<AIBlocked?>, fixes: AIFixModel,
    issue: CompileIssue, t: Texts,
) {
    TextButton(onClick = {
        when (val reason = ai.canHelp()) {
            is AIBlocked.Offline -> ai.openSettings()
            is AIBlocked.NeedsPlan -> {
                // The reason is stored before opening plans because onPlans takes no argument to
                // carry it.
                blocked.value = reason
                onPlans()
            }
            null -> {
                // The asking flag is set before the request starts.
                ai.asking = true
                fixes.ask(model.source, issue, ai.effectiveRouter)
            }
        }
    }) { Text(t.aiAsk) }
}

@Composable
private fun AIFixDiffBlock(mono: TextStyle, header: String, lines: List<Pair<String, String>>) {
    Column(Modifier.fillMaxWidth()) {
        Text(header, style = mono, color = MaterialTheme.colorScheme.onSurfaceVariant)
        for ((sign, text) in lines) {
            // Any sign other than "+" is drawn with the removal tint, so a context line with a
            // blank sign would look like a deletion.
            val added = sign == "+"
            Text(
                "$sign $text",
                style = mono,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (added) Color(0x2600A000) else Color(0x1FE00000))
                    .padding(horizontal = 4.dp),
            )
        }
    }
}

@Composable
fun ColumnScope.AISettingsDialogContent(
    ai: AIModel,
    t: Texts,
    router: AIRouter,
    engine: AIEngine,
    settings: OwnKeySettings,
    model: AppModel,
    warning: MutableState<Boolean>,
    provider: OwnKeyProvider,
    url: MutableState<String>,
    key: MutableState<String>,
    modelName: MutableState<String>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    listed: MutableState<List<String>>,
    working: MutableState<Boolean>,
) {
    // Only the engine choice and footer depend on fixOffered. The sections below still show based
    // on the engine alone.
    if (ai.fixOffered) {
        SettingChoice(
            title = t.aiWhere,
            options = router.engines,
            selected = engine,
            onSelect = { chosen ->
                // Choosing an own key shows a warning first instead of switching right away.
                if (chosen == AIEngine.OWN_KEY) warning.value = true else settings.engine = chosen
                ai.changed()
            },
            label = { engineName(t, it) },
        )
        // The footer follows the engine passed in, not the one just picked. This `when` lists
        // every engine, so adding one needs its own footer text.
        Footer(
            when (engine) {
                AIEngine.THIS_DEVICE -> t.aiFooterIncapable
                AIEngine.OWN_COMPUTER -> t.aiFooterOwnComputer
                AIEngine.OWN_KEY -> t.aiFooterOwnKey
            },
        )
    }

    if (engine == AIEngine.OWN_COMPUTER) {
        ai.computer?.let { ComputerSection(model, it) }
    }

    // The host section shows whenever computerHost is set, whatever engine is selected.
    model.computerHost?.let { ComputerHostSection(model, it) }

    if (engine == AIEngine.OWN_KEY) {
        AISettingsDialogOwnKey(
            t, router, provider, settings, ai, url, key, modelName,
            status, scope, model, listed, working,
        )
    }

}
