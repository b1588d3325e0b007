package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AITask
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.Texts

/** Bottom-sheet AI panel: plain-language error explanation and LaTeX polishing. */
@Composable
fun AIPanel(
    model: AppModel,
    contextSource: () -> String,
    contextLog: () -> String,
    immediateFix: Boolean = false,
    showOwnKeyInfo: () -> Unit,
) {
    val t = LocalTexts.current
    // View models are kept per model instance. A different model starts them fresh and drops
    // earlier results.
    val explain = remember(model) { AIExplainViewModel(model.ai, appLLM) }
    val polish = remember(model) { AIPolishViewModel(model.ai, appLLM) }
    val diagnose = remember(model) { AIDiagnoseViewModel(model.ai, appLLM) }
    val image = remember(model) { AIImageViewModel(model.ai, appLLM) }
    // Rebuilt whenever either lambda's identity changes. Callers that pass new lambdas on each
    // recomposition get a new context each time.
    val context = remember(contextSource, contextLog) {
        AIContextValues(
            source = contextSource,
            log = contextLog,
            model = model,
            onChanged = model::changedCode,
        )
    }
    Column(Modifier.padding(20.dp)) {
        Text(t.aiPanelTitle, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = { diagnose.run(context) }, Modifier.fillMaxWidth()) {
            // The spinner replaces the label while the request runs.
            if (diagnose.working) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Text(t.aiExplainErrorButton)
        }
        diagnose.advice?.let { a ->
            Spacer(Modifier.height(8.dp))
            Text(a.explanation, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                a.fix,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(12.dp),
                    )
                    .border(1.dp, SmokedGlass.controlStroke(), RoundedCornerShape(12.dp))
                    .padding(8.dp),
            )
            OutlinedButton({ diagnose.apply(context) }, Modifier.fillMaxWidth()) {
                Text(t.aiApplyFix)
            }
        }
        // Errors show independently of advice, so a failed run stays visible below the last
        // result.
        diagnose.error?.let { Text(it, color = Color(0xFFE5484D)) }
        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = { explain.run(context) }, Modifier.fillMaxWidth()) {
            if (explain.working) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Text(t.aiExplainButton)
        }
        if (explain.advice.isNotEmpty()) {
            Text(explain.advice, modifier = Modifier.padding(top = 8.dp))
        }
        explain.error?.let { Text(it, color = Color(0xFFE5484D)) }
        // Runs diagnosis from composition when opened with immediateFix. It fires only while
        // nothing is shown, pending or failed, and diagnose.working or an error then blocks any
        // further run, so it does not restart on every recomposition.
        if (immediateFix && diagnose.advice == null && explain.advice.isEmpty() && !diagnose.working && !explain.working && diagnose.error == null && explain.error == null) diagnose.run(context)
        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = { polish.run(context) }, Modifier.fillMaxWidth()) {
            Text(if (polish.working) t.aiPolishing else t.aiPolishButton)
        }
        if (polish.preview.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(t.aiDiffPreview, fontWeight = FontWeight.Bold)
            Text(
                polish.preview,
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                maxLines = 10,
                modifier = Modifier
                    .height(160.dp)
                    .verticalScroll(rememberScrollState())
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(12.dp),
                    )
                    .border(1.dp, SmokedGlass.controlStroke(), RoundedCornerShape(12.dp))
                    .padding(8.dp),
            )
            OutlinedButton({ polish.accept(context) }, Modifier.fillMaxWidth()) {
                Text(t.aiAccept)
            }
            OutlinedButton(onClick = { polish.discard() }, Modifier.fillMaxWidth()) { Text(t.aiDiscard) }
        }
        polish.error?.let { Text(it, color = Color(0xFFE5484D)) }
        Spacer(Modifier.height(14.dp))
        OutlinedButton(onClick = { image.pick(context) }, Modifier.fillMaxWidth()) {
            if (image.working) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Text(t.latexImageAction)
        }
        image.imageLatex?.let {
            OutlinedButton({ image.apply(context) }, Modifier.fillMaxWidth()) { Text(t.latexImageApply) }
        }
        image.error?.let { Text(it, color = Color(0xFFE5484D)) }
        // Routing is cached and recomputed only when revision or the engine changes. Settings
        // edits must bump revision (ai.changed()) or this notice goes stale.
        val route = remember(model.ai.revision, model.ai.settings.engine) {
            model.ai.router.route(AITask.EXPLAIN)
        }
        if (route.fallbackNote != null || route.note != null) {
            Text(
                when {
                    // The mainland no-LLM note is checked before fallbackNote, so it wins when
                    // both are set. Reordering these branches changes which notice appears.
                    route.note == InstructionNotices.P7_AI_CHINA_NO_LLM_ROUTE -> AIRouteNoticeFormat.p7ChinaNoLlmNotice(t)
                    route.fallbackNote -> AIRouteNoticeFormat.noticeForFallback(t)
                    else -> AIRouteNoticeFormat.noticeForEngine(t, model.ai.router.engine(AITask.EXPLAIN))
                },
                color = Color(0xFF8A6F00),
                fontSize = 12.sp,
            )
        }
        if (route.privacyNotice) Text(AIPrivacyNoticeFormat.noticeFor(route), fontSize = 12.sp)
        // The own-key info button is offered only when the route sends text to an external model.
        if (route.usesExternalModel) {
            OutlinedButton(onClick = showOwnKeyInfo, Modifier.fillMaxWidth()) {
                Text(t.aiOwnKeyLearnMore)
            }
        }
    }
}

/** Settings page: engine, Own-key provider, key and model. */
@Composable
fun AISettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val ai = model.ai
    ai.revision // recompose the route after any settings change
    val router = ai.router
    val settings = ai.settings
    val provider = settings.provider(router.providers)
    // Not keyed on the provider, so a pending consent prompt survives a provider switch.
    val warning = remember { mutableStateOf(false) }
    // Keyed on the provider id, so switching providers resets the URL, model name, listed models
    // and status to that provider's stored values.
    val url = remember(provider?.id) { mutableStateOf(provider?.let(settings::typedUrl) ?: "") }
    // The key field always starts empty and is never prefilled from settings.
    val key = remember(provider?.id) { mutableStateOf("") }
    val modelName = remember(provider?.id) { mutableStateOf(provider?.let(settings::model) ?: "") }
    val listed = remember(provider?.id) { mutableStateOf(emptyList<String>()) }
    val status = remember(provider?.id) { mutableStateOf<String?>(null) }
    // Shared across providers, so an in-flight request is not cancelled by switching providers.
    val working = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val engine = router.engine(AITask.FIX)
    SettingsPage(t.aiTitle, onDismiss) {
        AISettingsDialogLambda38(ai, t, router, engine, settings, model, warning, provider, url, key, modelName, status, scope, listed, working, this)
    }
    if (warning.value) {
        // Sets the engine before calling ai.changed(), so the revision bump recomputes routes
        // against OWN_KEY.
        val agreeSettings = remember(settings, ai) {
            {
                settings.engine = AIEngine.OWN_KEY
                ai.changed()
            }
        }
        val declineSettings = remember {
            {
                warning.value = false
            }
        }
        // The confirm button calls onAgree and then onDismiss, so agreeing also clears warning and
        // closes this dialog.
        AIConsentDialog(model, agreeSettings, declineSettings)
    }
}

/** Consent dialog; agreeing is gated by a checkbox when mainland rules apply. */
@Composable
fun AIConsentDialog(model: AppModel, onAgree: () -> Unit, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val rules = model.ai.router.region.mainlandRules
    // Not keyed, so the tick lasts only while this dialog stays in composition. Reopening it
    // starts unticked.
    val accepts = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { AIConsentDialogLambda3(rules, onAgree, onDismiss, accepts, t) },
        dismissButton = { AIConsentDialogLambda4(onDismiss, t) },
        title = { AIConsentDialogLambda5(t) },
        text = { AIConsentDialogLambda6(t, rules, model, accepts) },
    )
}

private fun AISettingsDialogLambda1(warning: MutableState<Boolean>): Boolean = warning.value

/**
 * Agree is always enabled when no mainland rules apply. Otherwise it is enabled only after the
 * user ticks accepts.
 */
@Composable
private fun AIConsentDialogLambda3(
    rules: MainlandAIConfig?,
    onAgree: () -> Unit,
    onDismiss: () -> Unit,
    accepts: MutableState<Boolean>,
    t: Texts,
) = TextButton(
    onClick = {
        onAgree()
        onDismiss()
    },
    enabled = rules == null || accepts.value,
) { Text(t.aiAgree) }

@Composable
private fun AIConsentDialogLambda4(
    onDismiss: () -> Unit,
    t: Texts,
) = TextButton(onDismiss) { Text(t.aiDecline) }

@Composable
private fun AIConsentDialogLambda5(t: Texts) = Text(t.aiConsentText)

private fun AISettingsDialogLambda2(
    warning: MutableState<Boolean>,
    z: Boolean,
) {
    warning.value = z
}
