/*
 * Renders the ask button of a fix card for one compile issue; each click checks whether the AI
 * model can help and, by the answer, opens settings, records the blocking reason and calls
 * onPlans, or starts a fix request with the current source.
 */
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
                // The reason goes into the shared state before onPlans runs, so it is already set
                // when that callback is called.
                blocked.value = reason
                onPlans()
            }
            null -> {
                // asking is set before the request starts; ask gets the router from
                // effectiveRouter at click time, not when the button was composed.
                ai.asking = true
                fixes.ask(model.source, issue, ai.effectiveRouter)
            }
        }
    }) { Text(t.aiAsk) }
}

