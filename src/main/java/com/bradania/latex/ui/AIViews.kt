/*
 * Builds the Compose screens for the app's AI features. The first is a bottom panel that runs the
 * diagnose, explain, polish and image-to-LaTeX view models. The second is a settings page that
 * picks the engine and sets up an own-key provider, with a consent dialog in front of it. The
 * third is a card per compile issue that follows an AIFixModel entry from asking through an
 * answer, an apply or a failure. The settings page holds its typed URL, key, model, status and
 * busy flag as MutableState objects and passes them down to the helpers. The test, fetch-models
 * and use actions first store those fields into OwnKeySettings through keepSettings and then call
 * ai.changed(). Screens that read ai.revision recompose after a change, so the route and the
 * in-use state are read again.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.latex.core.AIBlocked
import com.bradania.latex.core.AIEngine
import com.bradania.latex.core.AIFix
import com.bradania.latex.core.AIRouter
import com.bradania.latex.core.AIRouting
import com.bradania.latex.core.AITask
import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.MainlandAIConfig
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.OwnKeySettings
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Texts
import kotlinx.coroutines.CoroutineScope

/** Bottom-sheet AI panel: plain-language error explanation and LaTeX polishing. */
@Composable
fun AIPanel(
    model: AppModel,
    contextSource: () -> String,
    contextLog: () -> String,
    immediateFix: Boolean = false,
    showOwnKeyInfo: () -> Unit,
    onChanged: (String) -> Unit,
) {
    // Localized strings come from the composition local, so every label follows the current
    // language.
    val t = LocalTexts.current
    // The four view models are remembered with model as the key, so each AppModel gets one set
    // that lasts across recompositions. All four share model.ai and appLLM.
    val explain = remember(model) { AIExplainViewModel(model.ai, appLLM) }
    val polish = remember(model) { AIPolishViewModel(model.ai, appLLM) }
    val diagnose = remember(model) { AIDiagnoseViewModel(model.ai, appLLM) }
    val image = remember(model) { AIImageViewModel(model.ai, appLLM) }
    // The context is rebuilt only when one of the two lambda instances changes. It bundles what
    // the view models need to read the source and log and to report an edited source through
    // onChanged.
    val context = remember(contextSource, contextLog) {
        AIContextValues(
            source = contextSource,
            log = contextLog,
            model = model,
            onChanged = onChanged,
        )
    }
    // The picture comes from the platform's picker, which only a view can open.
    image.picker = model.platform.rememberImagePickers { _, bytes -> image.read(bytes, context) }.firstOrNull()?.pick
    // Four stacked sections in a fixed order: diagnose, explain, polish, then image. Below them
    // come the routing notices for the explain task.
    Column(Modifier.padding(20.dp)) {
        Text(t.aiPanelTitle, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        // While the diagnose request runs, the button shows a small spinner in place of its label.
        // It still accepts clicks.
        OutlinedButton(onClick = { diagnose.run(context) }, Modifier.fillMaxWidth()) {
            if (diagnose.working) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Text(t.aiExplainErrorButton)
        }
        // Nothing appears until a diagnosis exists. The explanation is shown as plain text, and
        // the proposed fix sits in a rounded monospace box so the LaTeX keeps its spacing.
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
            // Hands the current fix to the diagnose view model, which applies it through the
            // shared context.
            OutlinedButton({ diagnose.apply(context) }, Modifier.fillMaxWidth()) {
                Text(t.aiApplyFix)
            }
        }
        // Each feature's error line uses the same red text colour.
        diagnose.error?.let { Text(it, color = Color(0xFFE5484D)) }
        Spacer(Modifier.height(14.dp))
        // The explain section works like the diagnose one, but its advice is a plain string, and
        // an empty string means there is no advice yet.
        OutlinedButton(onClick = { explain.run(context) }, Modifier.fillMaxWidth()) {
            if (explain.working) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Text(t.aiExplainButton)
        }
        // An empty advice string is treated as not answered, so nothing is drawn for it.
        if (explain.advice.isNotEmpty()) {
            Text(explain.advice, modifier = Modifier.padding(top = 8.dp))
        }
        explain.error?.let { Text(it, color = Color(0xFFE5484D)) }
        // When immediateFix is set, diagnose starts from composition itself, not from a click. The
        // long guard lets it fire only while diagnose and explain are both idle, with no advice
        // and no error. Once a run is working or has a result, later recompositions leave it
        // alone.
        if (immediateFix && diagnose.advice == null && explain.advice.isEmpty() && !diagnose.working && !explain.working && diagnose.error == null && explain.error == null) diagnose.run(context)
        Spacer(Modifier.height(14.dp))
        // The polish button swaps its label instead of showing a spinner while a request runs.
        OutlinedButton(onClick = { polish.run(context) }, Modifier.fillMaxWidth()) {
            Text(if (polish.working) t.aiPolishing else t.aiPolishButton)
        }
        // The preview shows only while it is non-empty, so the accept and discard buttons
        // disappear once it is cleared.
        if (polish.preview.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(t.aiDiffPreview, fontWeight = FontWeight.Bold)
            // The preview box has a fixed height of 160dp and scrolls vertically, so a long diff
            // does not push the rest of the panel off screen.
            Text(
                polish.preview,
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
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
            // Accepting passes the polished text back through the context.
            OutlinedButton({ polish.accept(context) }, Modifier.fillMaxWidth()) {
                Text(t.aiAccept)
            }
            // Discard needs no context because it only drops the pending preview.
            OutlinedButton(onClick = { polish.discard() }, Modifier.fillMaxWidth()) { Text(t.aiDiscard) }
        }
        polish.error?.let { Text(it, color = Color(0xFFE5484D)) }
        Spacer(Modifier.height(14.dp))
        // Opens the picker that was set on the view model above. The bytes it returns go to
        // image.read with the same context.
        OutlinedButton(onClick = { image.pick(context) }, Modifier.fillMaxWidth()) {
            if (image.working) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Text(t.latexImageAction)
        }
        // The apply button appears only once a LaTeX result has been read from an image.
        image.imageLatex?.let {
            OutlinedButton({ image.apply(context) }, Modifier.fillMaxWidth()) { Text(t.latexImageApply) }
        }
        // Image errors are drawn in the same red as the other sections.
        image.error?.let { Text(it, color = Color(0xFFE5484D)) }
        // The route is recomputed only when the AI revision or the chosen engine changes, not on
        // every recomposition.
        val route = remember(model.ai.revision, model.ai.settings.engine) {
            model.ai.router.route(AITask.EXPLAIN)
        }
        // The notice text is chosen in order: the mainland no-LLM notice when the note matches
        // that constant, then the fallback notice, and otherwise the notice for the engine routed
        // for explain.
        if (route.fallbackNote != null || route.note != null) {
            Text(
                when {
                    route.note == InstructionNotices.AI_CHINA_NO_LLM_ROUTE -> AIRouteNoticeFormat.chinaNoLlmNotice(t)
                    route.fallbackNote -> AIRouteNoticeFormat.noticeForFallback(t)
                    else -> AIRouteNoticeFormat.noticeForEngine(t, model.ai.router.engine(AITask.EXPLAIN))
                },
                color = Color(0xFF8A6F00),
                fontSize = 12.sp,
            )
        }
        // The privacy notice is formatted from the whole route, so it can name what the route
        // uses.
        if (route.privacyNotice) Text(AIPrivacyNoticeFormat.noticeFor(route), fontSize = 12.sp)
        // The learn-more button shows only when the route goes to an external model, because the
        // own-key information is about such models.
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
    // Localized strings for every label on the settings page.
    val t = LocalTexts.current
    val ai = model.ai
    // Reading revision here subscribes this composable, so any ai.changed() redraws the page with
    // fresh router and settings values.
    ai.revision // recompose the route after any settings change
    val router = ai.router
    val settings = ai.settings
    // The provider is looked up from the stored provider id among the router's providers. It is
    // null when none is chosen.
    val provider = settings.provider(router.providers)
    // True while the own-key consent dialog is open.
    val warning = remember { mutableStateOf(false) }
    // The field states are keyed on the provider id, so picking another provider resets them. The
    // URL and model are prefilled from the stored settings. The key always starts empty, so a
    // stored key is never shown again.
    val url = remember(provider?.id) { mutableStateOf(provider?.let(settings::typedUrl) ?: "") }
    val key = remember(provider?.id) { mutableStateOf("") }
    val modelName = remember(provider?.id) { mutableStateOf(provider?.let(settings::model) ?: "") }
    val listed = remember(provider?.id) { mutableStateOf(emptyList<String>()) }
    val status = remember(provider?.id) { mutableStateOf("") }
    // The busy flag is not keyed on the provider, so a request that is running keeps the buttons
    // disabled even after a provider switch.
    val working = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The engine shown and used for the footer is the one the router picks for the fix task.
    val engine = router.engine(AITask.FIX)
    SettingsPage(t.aiTitle, onDismiss) {
        AISettingsDialogContent(ai, t, router, engine, settings, model, warning, provider, url, key, modelName, status, scope, listed, working)
    }
    // The engine becomes OWN_KEY only through this dialog's agree path, which lets the user see
    // the consent terms first.
    if (warning.value) {
        // Agreeing stores OWN_KEY as the engine and calls ai.changed(). The agree button then
        // calls onDismiss, which is declineSettings, so agreeing also closes the dialog.
        val agreeSettings = remember(settings, ai) {
            {
                settings.engine = AIEngine.OWN_KEY
                ai.changed()
            }
        }
        // Declining only clears the flag and leaves the previous engine in place.
        val declineSettings = remember {
            {
                warning.value = false
            }
        }
        AIConsentDialog(model, agreeSettings, declineSettings)
    }
}

/** Consent dialog; agreeing is gated by a checkbox when mainland rules apply. */
@Composable
fun AIConsentDialog(model: AppModel, onAgree: () -> Unit, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    // rules is non-null only in a region with mainland rules. In that case agreeing also needs the
    // terms box checked.
    val rules = model.ai.router.region.mainlandRules
    // The acceptance starts unchecked each time the dialog enters composition.
    val accepts = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { AIConsentDialogAgreeButton(rules, onAgree, onDismiss, accepts, t) },
        dismissButton = { AIConsentDialogDeclineButton(onDismiss, t) },
        title = { AIConsentDialogText(t) },
        text = { aiConsentDialogBody(t, rules, model, accepts) },
    )
}

/**
 * Reads the warning flag from its state holder.
 */
private fun settingsDialogWarning(warning: MutableState<Boolean>): Boolean = warning.value

/**
 * Agree is enabled without mainland rules, or with them once accepts is true. A click runs onAgree
 * first and then onDismiss.
 */
@Composable
private fun AIConsentDialogAgreeButton(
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

/**
 * Decline simply dismisses.
 */
@Composable
private fun AIConsentDialogDeclineButton(
    onDismiss: () -> Unit,
    t: Texts,
) = TextButton(onDismiss) { Text(t.aiDecline) }

/**
 * Consent dialog title, drawn from the consent text string.
 */
@Composable
private fun AIConsentDialogText(t: Texts) = Text(t.aiConsentText)

/**
 * Sets the warning flag that opens or closes the consent dialog.
 */
private fun setSettingsDialogWarning(
    warning: MutableState<Boolean>,
    shown: Boolean,
) {
    warning.value = shown
}

/**
 * Card that shows a compile issue's AI fix state: the ask button, the
 * running request, the answered or applied suggestion, or the failure.
 */
@Composable
fun AIFixCard(
    model: AppModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    onPlans: () -> Unit,
    onSettings: () -> Unit,
    onCompile: () -> Unit,
) {
    // The whole card is skipped when the AI fix feature is not offered.
    val ai = model.ai
    if (!ai.fixOffered) return
    val t = LocalTexts.current
    // The block reason is kept per issue and starts as null. It is set by aiFixAskClick when
    // routing refuses the fix task.
    val blocked = remember(issue) { mutableStateOf<AIBlocked?>(null) }
    // A missing entry means this issue has never been asked about.
    val entry = fixes.entries[issue]

    // A local composable, so the null, Failed and Answered states draw the same ask button with
    // the same click logic.
    @Composable
    fun askButton() {
        OutlinedButton(onClick = { aiFixAskClick(model, onPlans, ai, fixes, issue, t, blocked) }) {
            aiFixAskButtonLabel(model, t)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The phase decides the main row. A null entry and an entry with a null phase both fall
        // into the first branch.
        when (val phase = entry?.phase) {
            null -> {
                askButton()
                // After a blocked ask, a device-unavailable reason gets its own message and every
                // other reason shows the needs-setup text. A settings link follows.
                blocked.value?.let { reason ->
                    Footer(
                        when (reason) {
                            AIBlocked.DEVICE_UNAVAILABLE -> t.aiDeviceUnavailable
                            else -> t.aiNeedsSetup
                        },
                    )
                    TextButton(onClick = onSettings) { Text(t.aiSettings) }
                }
            }

            // Shown while a request runs. The text names where the request goes (entry.via), and
            // Cancel hands the issue back to the fix model.
            AIFixModel.Phase.Asking -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SmallSpinner()
                Text(
                    text = t.aiAsking(entry.via),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Cancel acts on this issue only. Other issues' requests are not touched.
                TextButton(onClick = { fixes.cancel(issue) }) { Text(t.aiCancel) }
            }

            is AIFixModel.Phase.Answered ->
                Suggestion(model, fixes, issue, entry, phase.suggestion,
                    applied = false, onCompile = onCompile)

            is AIFixModel.Phase.Applied ->
                Suggestion(model, fixes, issue, entry, phase.suggestion,
                    applied = true, onCompile = onCompile)

            is AIFixModel.Phase.Failed -> {
                // A failed request shows its message in the error colour. The ask button follows
                // so the user can try again.
                Text(
                    text = phase.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                askButton()
            }
        }
        // These extras appear for any existing entry. An answered entry also gets an ask button to
        // request a new suggestion.
        entry?.let { e ->
            if (e.phase is AIFixModel.Phase.Answered) {
                askButton()
            }
            // An optional note from the entry is shown in the tertiary colour.
            e.note?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The sent-text toggle is remembered per issue and starts closed.
            val viewing = remember(issue) { mutableStateOf(false) }
            // The triangle glyph points down when open and right when closed.
            val label = if (viewing.value) "▾ " + t.aiSent else "▸ " + t.aiSent
            Text(
                text = label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable(onClick = { viewing.value = !viewing.value }).padding(vertical = 2.dp),
            )
            // The text sent to the model is selectable, so it can be copied.
            if (viewing.value) {
                SelectionContainer {
                    aiFixCardSentText(e, MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

// Shows one AI fix suggestion with its explanation, its optional diff and its action buttons.
@Composable
private fun Suggestion(
    model: AppModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    entry: AIFixModel.Entry,
    s: AIFix.Suggestion,
    applied: Boolean,
    onCompile: () -> Unit,
) {
    // Draws the suggestion's header, filing footer, explanation, optional diff with buttons, and
    // report link.
    val t = LocalTexts.current
    val small = MaterialTheme.typography.bodySmall
    // The header names the source of the suggestion through entry.via.
    Text("✦ ${t.aiSuggestion(entry.via)}", style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The filing footer appears only when the entry carries one.
    entry.filing?.let { Footer(it) }
    Text(s.explanation, style = MaterialTheme.typography.bodyMedium)
    // Suggestions without edits show only their explanation and the report link, with no diff and
    // no apply buttons.
    if (s.edits) {
        AIFixDiff(s)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // An applied suggestion offers only undo. An unapplied one offers apply and
            // apply-then-compile.
            if (applied) {
                TextButton(onClick = { fixes.undo(issue, t) }) { suggestionUndoContent(t, this) }
            } else {
                TextButton(onClick = { fixes.apply(issue, t) }) {
                    suggestionApplyContent(t, this)
                }
                // apply returns a Boolean, and compiling starts only when it returns true, so a
                // failed apply never triggers a compile.
                TextButton(onClick = { if (fixes.apply(issue, t)) onCompile() }) {
                    suggestionApplyCompileContent(t, this)
                }
            }
        }
    }
    // The report link exists only in regions whose mainland rules give a report URL.
    val reportUrl = model.ai.router.region.mainlandRules?.reportUrl
    if (reportUrl != null) {
        TextButton(onClick = { model.platform.openUrl(reportUrl) }) {
            suggestionReportContent(t, small, this)
        }
    }
}

/**
 * These row contents pair a 16dp icon (14dp for report) with a 4dp gap and a label. The icons have
 * no content description, so screen readers read only the label.
 */
@Composable
private fun suggestionUndoContent(t: Texts, scope: RowScope) = scope.run {
    Icon(Icons.AutoMirrored.Filled.Undo, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.undoFix)
}

@Composable
private fun suggestionApplyContent(t: Texts, scope: RowScope) = scope.run {
    Icon(Icons.Filled.Build, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.applyAndCheck)
}

@Composable
private fun suggestionApplyCompileContent(t: Texts, scope: RowScope) = scope.run {
    Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.applyCompileAction)
}

@Composable
private fun suggestionReportContent(t: Texts, small: TextStyle, scope: RowScope) = scope.run {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(14.dp))
    Spacer(Modifier.width(4.dp))
    Text(t.reportBadOutput, style = small)
}

/**
 * Shows a suggested fix as a diff: the patched lines as removed and added lines, then the
 *  `\usepackage` lines it adds to the main file.
 */
@Composable
private fun AIFixDiff(s: AIFix.Suggestion) {
    // The monospace style forces left-to-right direction, so code lines keep their order when the
    // interface uses a right-to-left language.
    val mono = MaterialTheme.typography.bodySmall.copy(
        fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr,
    )

    s.patch?.let { p ->
        val lines = p.original.map { "−" to it } + p.replacement.map { "+" to it }
        AIFixDiffBlock(mono, "${p.file}:${p.startLine}", lines)
    }
    // Copied to a local so the null check below lets it be used as non-null.
    val main = s.main
    if (s.packages.isNotEmpty() && main != null)
        AIFixDiffBlock(mono, main, s.packages.map { "+" to "\\usepackage{$it}" })
}

/** The display name of an AI engine in the current language. */
fun engineName(t: Texts, engine: AIEngine): String = when (engine) {
    AIEngine.OWN_KEY -> t.aiOwnKey
    AIEngine.OWN_COMPUTER -> t.aiOwnComputer
    AIEngine.THIS_DEVICE -> t.aiThisDevice
}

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
    // Suggested models come first and fetched ones follow, and distinct keeps the first copy. For
    // example, suggested [a, b] plus fetched [b, c] gives [a, b, c].
    val choices = (p.suggestedModels + listedDelegate.value).distinct()
    // For a provider with a filing number, the model is picked from the list and stored at once
    // through selectModel. Free typing is not offered.
    if (p.filingNumber != null) {
        // 有备案号的服务商: 只从列表选模型, 不可手填.
        SettingChoice(
            title = t.aiModel,
            options = choices,
            selected = modelNameDelegate.value,
            onSelect = { selectModel(settings, p, ai, modelNameDelegate, it) },
            label = { it },
        )
        return
    }
    // For other providers the typed name lives only in modelName until keepSettings stores it
    // during test, fetch or use.
    OutlinedTextField(
        value = modelNameDelegate.value,
        onValueChange = { modelNameDelegate.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(t.aiModel) },
    )
    // The list menu appears only when there is something to pick. Picking only fills the field.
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
    // The fetch button is disabled while any own-key action runs, because the fetch shares the
    // same working flag.
    TextButton(
        onClick = {
            fetchModels(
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
    // With a configured endpoint that already has consent, the section shows it as in use with a
    // revoke action. Otherwise it offers the use button.
    val configuredEndpoint = router.getConfiguredEndpoint()
    if (configuredEndpoint != null && router.hasConsent(configuredEndpoint)) {
        Text(
            text = t.aiInUse(configuredEndpoint.displayName),
            fontWeight = FontWeight.SemiBold,
        )
        // Revoking removes the consent for that host, sends the engine back to this device and
        // calls ai.changed(), so the page falls back to the engine choice.
        TextButton(
            onClick = {
                // 撤销: 删该主机同意并把引擎退回本机.
                settings.revokeConsent(configuredEndpoint.host)
                settings.engine = AIEngine.THIS_DEVICE
                ai.changed()
            },
        ) {
            Text(t.aiRevokeAuth, color = MaterialTheme.colorScheme.error)
        }
        // The local-network footer appears only when a computer host is set and the endpoint is on
        // the local network.
        if (appModel.computerHost != null && configuredEndpoint.onLocalNetwork) {
            Footer(t.hostLocal(configuredEndpoint.displayName))
        }
    } else {
        // Use is disabled while a test or fetch runs, so the stored fields are not rewritten
        // during a request.
        Button(
            onClick = {
                useClick(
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
            useLabel(t)
        }
    }
}

@Composable
private fun settingsDialogOwnKey(
    t: Texts,
    router: AIRouter,
    provider: OwnKeyProvider?,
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
    // Wraps the own-key controls in a titled settings section.
    SettingsSection(t.aiOwnKey) {
        aiSettingsOwnKeyContent(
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

private fun consentAccepts(acceptsDelegate: MutableState<Boolean>): Boolean = acceptsDelegate.value

private fun setConsentAccepts(acceptsDelegate: MutableState<Boolean>, accepts: Boolean) {
    acceptsDelegate.value = accepts
}

private fun fixCardOpen(openDelegate: MutableState<Boolean>): Boolean = openDelegate.value

private fun setFixCardOpen(openDelegate: MutableState<Boolean>, open: Boolean) {
    openDelegate.value = open
}

private fun fixCardBlocked(blockedDelegate: MutableState<AIBlocked>): AIBlocked = blockedDelegate.value

/**
 * Draws a header line, then one row per (sign, text) pair. Only "+" counts as added and gets a
 * green tint. Every other sign, including the minus used by AIFixDiff, gets a red tint.
 */
@Composable
private fun AIFixDiffBlock(mono: TextStyle, header: String, lines: List<Pair<String, String>>) {
    Column(Modifier.fillMaxWidth()) {
        Text(header, style = mono, color = MaterialTheme.colorScheme.onSurfaceVariant)
        for ((sign, text) in lines) {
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
    provider: OwnKeyProvider?,
    url: MutableState<String>,
    key: MutableState<String>,
    modelName: MutableState<String>,
    status: MutableState<String>,
    scope: CoroutineScope,
    listed: MutableState<List<String>>,
    working: MutableState<Boolean>,
) {
    // The engine choice and its footer are offered only when the fix feature is offered.
    if (ai.fixOffered) {
        // Any choice calls ai.changed(). For OWN_KEY that only opens the consent warning, so the
        // engine stays as it was until the user agrees.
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
        // The footer follows the routed engine, not the choice just tapped.
        Footer(
            when (engine) {
                AIEngine.THIS_DEVICE -> t.aiFooterIncapable
                AIEngine.OWN_COMPUTER -> t.aiFooterOwnComputer
                AIEngine.OWN_KEY -> t.aiFooterOwnKey
            },
        )
    }

    // The computer section needs both the OWN_COMPUTER engine and a configured computer.
    if (engine == AIEngine.OWN_COMPUTER) {
        ai.computer?.let { ComputerSection(model, it) }
    }

    // The host section shows whenever this app is acting as a computer host, whatever engine is
    // chosen.
    model.computerHost?.let { ComputerHostSection(model, it) }

    // The own-key controls appear only when the routed engine is OWN_KEY.
    if (engine == AIEngine.OWN_KEY) {
        settingsDialogOwnKey(
            t, router, provider, settings, ai, url, key, modelName,
            status, scope, model, listed, working,
        )
    }

}

// Pieces of the AI consent dialog: its title, its button labels and buttons,
// and the terms row with its checkbox handler.

@Composable
private fun aiConsentDialogTitle(texts: Texts) {
    Text(texts.aiConsentTitle)
}

/**
 * Stores the checkbox value that the agree button reads.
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
    // The combined click is remembered per pair of callbacks, so the button keeps the same lambda
    // across recompositions.
    val acceptConsent = remember(onAgree, onDismiss) {
        {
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

@Composable private fun aiConsentDialogBody(
    t: Texts, rules: MainlandAIConfig?, model: AppModel,
    accepts: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The width is capped at 520dp and the body scrolls, so long consent text fits on small
    // screens.
    Column(
        Modifier.widthIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(t.aiConsentLead)
        // The six consent points are always shown, in this fixed order, as bullet lines.
        listOf(t.aiConsentWhat, t.aiConsentAccount, t.aiConsentNoRelay, t.aiConsentPerAsk,
            t.aiConsentResults, t.aiConsentPolicy).forEach { bullet ->
            Text("• $bullet", style = MaterialTheme.typography.bodyMedium)
        }
        // The terms link and the accept switch only appear when mainland rules apply.
        rules?.let { rules ->
            rules.termsUrl?.let { url ->
                TextButton({ model.platform.openUrl(url) }) {
                    aiConsentDialogTermsLabel(t)
                }
            }
            // Flipping the switch writes accepts, which the agree button reads to become enabled.
            SettingSwitch(t.aiTermsAccept, consentAccepts(accepts)) { v -> aiConsentDialogAcceptChanged(accepts, v) }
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
    // Shows the consent dialog with the same three arguments.
    AIConsentDialog(model, onAgree, onDismiss)
}

// endregion

// region AI fix card
@Composable
private fun aiFixCardRecomposeA(
    model: AppModel, fixes: AIFixModel, issue: com.bradania.latex.core.CompileIssue,
    onPlans: () -> Unit, onSettings: () -> Unit, onCompile: () -> Unit,
) {
    // Draws the fix card for the given issue with the same callbacks.
    AIFixCard(model, fixes, issue, onPlans, onSettings, onCompile)
}

@Composable private fun aiFixCardSettingsLabel(t: Texts, rowScope: RowScope) {
                        Text(t.aiSettings)
}

@Composable private fun aiFixCardCancelLabel(t: Texts, rowScope: RowScope) {
                        Text(t.cancel)
}

@Composable private fun aiFixCardSentText(entry: AIFixModel.Entry, small: androidx.compose.ui.text.TextStyle) {
                                // The sent text is shown in monospace, left to right, so it can be
                                // read as the raw request.
                                Text(entry.sent, style = small.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr))
}

@Composable
private fun aiFixCardRecomposeB(
    model: AppModel, fixes: AIFixModel, issue: com.bradania.latex.core.CompileIssue,
    onPlans: () -> Unit, onSettings: () -> Unit, onCompile: () -> Unit,
) {
    // Draws the fix card for the given issue with the same callbacks.
    AIFixCard(model, fixes, issue, onPlans, onSettings, onCompile)
}

@Composable private fun suggestionUndoLabel(t: Texts, rowScope: RowScope) {
                Text(t.aiUndo, fontWeight = FontWeight.SemiBold)
}

@Composable private fun suggestionApplyLabel(t: Texts, rowScope: RowScope) {
                Text(t.aiApply, fontWeight = FontWeight.SemiBold)
}
// endregion

@Composable
private fun suggestionApplyLabel(t: Texts) = Text(t.aiApplyCompile, fontWeight = FontWeight.SemiBold)

/** Label of the report button, drawn in the small text style. */
@Composable
private fun suggestionReportLabel(t: Texts, small: TextStyle) = Text(t.aiReport, style = small)

/**
 * The picked model is written to the field state and stored for the provider at once, and
 * ai.changed() then makes the settings page read it back.
 */
private fun selectModel(
    settings: OwnKeySettings,
    p: OwnKeyProvider,
    ai: AIModel,
    modelName: MutableState<String>,
    it: String,
) {
    modelName.value = it
    settings.setModel(it, p)
    ai.changed()
}

// Model names are shown as they are.
private fun modelText(name: String): String = name

/**
 * Only the field state changes. Nothing is stored until keepSettings runs.
 */
private fun modelNameChanged(modelName: MutableState<String>, typed: String) {
    modelName.value = typed
}

@Composable
private fun modelChoiceLabel(t: Texts) = Text(t.aiModel)

@Composable
private fun modelChoiceButton(t: Texts, open: () -> Unit) {
    // A model label followed by a small down-arrow glyph opens the menu.
    TextButton(onClick = open) {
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
    // Goes through runAction, so the typed fields are stored and the endpoint is checked before
    // the model list is requested.
    runAction(settings, router, scope, ai, url, modelName, key, t, status, working, p) {
        // The list is replaced only when the models are read.
        ai.loadModelList(it, listed)
    }
}

@Composable
private fun fetchModelsLabel(t: Texts) = Text(t.aiFetchModels)

@Composable
private fun stopLabel(t: Texts) = Text(t.aiStop)

/**
 * Called by the use button. It stores the typed fields, then records consent for the configured
 * endpoint, or shows the needs-setup status when there is none.
 */
internal fun useClick(
    p: OwnKeyProvider,
    ai: AIModel,
    t: Texts,
    settings: OwnKeySettings,
    url: MutableState<String>,
    modelName: MutableState<String>,
    key: MutableState<String>,
    status: MutableState<String>,
) {
    // The fields are stored first, so the endpoint lookup below sees the values just typed.
    keepSettings(settings, ai, url, modelName, key, p)
    val configured = ai.router.getConfiguredEndpoint()
    if (configured == null) {
        status.value = t.aiNeedsSetup
    } else {
        // Choosing to use the endpoint records consent for it.
        ai.router.recordConsent(configured)
    }
    // ai.changed() runs in both cases, so the settings page, which reads ai.revision, recomposes.
    ai.changed()
}

@Composable
private fun useLabel(t: Texts) = Text(t.aiUse)

/**
 * A null pick clears the provider id. The dialog's field states are keyed on that id, so they
 * reset as well.
 */
private fun providerPicked(settings: OwnKeySettings, ai: AIModel, picked: OwnKeyProvider?) {
    settings.providerId = picked?.id
    ai.changed()
}

/**
 * The null option at the top of the provider list is labelled with the choose prompt.
 */
private fun providerName(t: Texts, provider: OwnKeyProvider?): String = provider?.name ?: t.aiChoose

/**
 * Only the field state changes. The URL is stored by keepSettings.
 */
private fun ownKeyUrlChanged(url: MutableState<String>, typed: String) {
    url.value = typed
}

@Composable
private fun ownKeyUrlLabel(t: Texts) = Text(t.aiUrl)

/**
 * Only the field state changes. The key is stored by keepSettings.
 */
private fun ownKeyKeyChanged(key: MutableState<String>, typed: String) {
    key.value = typed
}

/**
 * A stored key wins over the other hints. Otherwise the hint says whether this provider needs a
 * key or takes one as optional.
 */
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
    // Uses the same store-then-check path as fetching models, so a test always runs against the
    // values just typed.
    runAction(settings, router, scope, ai, url, modelName, key, t, status, working, p) {
        // The connected status is set only when the check returns without throwing, so a failed
        // test never shows it.
        ai.checkAIConnection(t, status, it)
    }
}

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
    // The options start with null, so the user can go back to no provider.
    SettingChoice(
        title = texts.aiProvider,
        options = listOf<OwnKeyProvider?>(null) + router.providers,
        selected = current,
        onSelect = remember(settings, ai) {
            { picked: OwnKeyProvider? -> providerPicked(settings, ai, picked) }
        },
        label = remember(texts) {
            { option: OwnKeyProvider? -> providerName(texts, option) }
        },
    )
    // Without a chosen provider only the choice row is shown.
    if (current == null) return
    /* filing details of the provider and the region's online number, when known */
    current.filedService?.let { service ->
        val number = current.filingNumber ?: ""
        // A filed service without a filing number is shown with an empty number.
        Footer(texts.aiFiling(service, number))
    }
    // The online number comes from the region's mainland rules and does not depend on the
    // provider.
    router.region.mainlandRules?.onlineNumber?.let { number ->
        Footer(texts.aiOnlineNumber(number))
    }
    /* providers that take a typed base URL get an address field */
    if (current.takesTypedUrl) {
        // The address field is shown only to providers that take a typed base URL.
        OutlinedTextField(
            value = url.value,
            onValueChange = remember(url) { { value: String -> ownKeyUrlChanged(url, value) } },
            modifier = Modifier.fillMaxWidth(),
            label = { ownKeyUrlLabel(texts) },
            singleLine = true,
        )
        val given = url.value
        // A blank address is not flagged. Text that normalizedBaseUrl rejects by returning null
        // shows the invalid-URL problem.
        if (given.isNotBlank() && OwnKeyProvider.normalizedBaseUrl(given) == null) {
            ProblemText(texts.aiUrlInvalid)
        }
    }
    if (current.takesKey) {
        // Whether a key is saved is checked in the stored settings. The field itself always starts
        // empty, so the hint is the only sign of a stored key.
        val keySaved = settings.key(current) != null
        // The key field masks its text as a password.
        OutlinedTextField(
            value = key.value,
            onValueChange = remember(key) { { value: String -> ownKeyKeyChanged(key, value) } },
            modifier = Modifier.fillMaxWidth(),
            label = { ownKeyHint(keySaved, texts, current) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // The get-key link appears only when the provider names a key page.
        current.keyPage?.let { page ->
            TextButton(
                onClick = remember(model, page) { { model.platform.openUrl(page) } },
                content = { ownKeyGetLabel(texts) },
            )
        }
    }
    settingsDialogModelChoice(
        texts,
        modelName,
        settings,
        ai,
        url,
        key,
        router,
        status,
        scope,
        listed,
        working,
        current,
    )
    // The test button shares the working flag, so it is disabled during any own-key action.
    OutlinedButton(
        onClick = remember(
            settings, url, modelName, key, ai, router, status, texts, scope, current,
        ) {
            {
                ownKeyTest(
                    p = current,
                    ai = ai,
                    t = texts,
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
        enabled = !working.value,
        content = { Text(texts.aiTest) },
    )
    // The status line appears only while the status text is non-empty.
    status.value.takeIf { it.isNotEmpty() }?.let { line ->
        Text(text = line, style = MaterialTheme.typography.bodySmall)
    }
    // Ends with the in-use or use controls for the chosen provider.
    settingsDialogUse(
        router,
        texts,
        settings,
        ai,
        model,
        url,
        modelName,
        key,
        status,
        working,
        current,
    )
}

/**
 * Click on the fix card's ask button: a free account is sent to the plans; otherwise
 * the fix task is routed and either asked or its block reason kept.
 */
internal fun aiFixAskClick(
    model: AppModel,
    onPlans: () -> Unit,
    ai: AIModel,
    fixes: AIFixModel,
    issue: CompileIssue,
    texts: Texts,
    blocked: MutableState<AIBlocked?>,
) {
    // A free plan never reaches routing and is sent to the plans screen instead.
    if (model.account.plan == Plan.FREE) {
        onPlans()
    } else {
        // Routing the fix task either gives a route to ask on or a reason it is blocked.
        when (val routing = ai.router.route(AITask.FIX)) {
            is AIRouting.Ready -> {
                // A stale block reason is cleared before asking, so the card stops showing the
                // setup hint.
                blocked.value = null
                fixes.ask(issue, routing.route, texts)
            }
            /* routing refused: remember the reason */
            is AIRouting.Blocked -> blocked.value = routing.reason
        }
    }
}

/**
 * Free accounts see the ask label marked as needing Pro. It matches the plans redirect in
 * aiFixAskClick.
 */
@Composable
private fun RowScope.aiFixAskButtonLabel(model: AppModel, texts: Texts) {
    /* free accounts see that asking needs Pro */
    Text(
        if (model.account.plan == Plan.FREE) "✦ ${texts.aiAsk} · Pro"
        else "✦ ${texts.aiAsk}",
    )
}

/** Stores the typed address, model and key for [p]; a blank model or key keeps what is stored. */
private fun keepSettings(
    settings: OwnKeySettings,
    ai: AIModel,
    url: MutableState<String>,
    modelName: MutableState<String>,
    key: MutableState<String>,
    p: OwnKeyProvider,
) {
    // The typed URL is always stored for a provider that takes one, even when blank.
    if (p.takesTypedUrl) settings.setTypedUrl(url.value, p)
    // The model and key are stored only when non-blank, so an empty field keeps the stored value.
    // For example, a blank key field after a save leaves the saved key in place.
    if (modelName.value.isNotBlank()) settings.setModel(modelName.value, p)
    if (key.value.isNotBlank()) {
        settings.setKey(key.value, p)
        // After the key field is cleared, the hint switches to the saved-key text.
        key.value = "" // Clear the typed key once it is stored.
    }
    // Notifies the AI model so screens that read the revision pick up the stored values.
    ai.changed()
}

/**
 * Stores the fields, then runs [body] against [p]'s endpoint with [working] set; a missing or
 * refused endpoint, or a failure, shows in [status].
 */
private fun runAction(
    settings: OwnKeySettings,
    router: AIRouter,
    scope: CoroutineScope,
    ai: AIModel,
    url: MutableState<String>,
    modelName: MutableState<String>,
    key: MutableState<String>,
    t: Texts,
    status: MutableState<String>,
    working: MutableState<Boolean>,
    p: OwnKeyProvider,
    body: suspend (OwnKeyEndpoint) -> Unit,
) {
    // The fields are stored before the endpoint is built, so the endpoint reflects what was just
    // typed.
    keepSettings(settings, ai, url, modelName, key, p)
    val endpoint = settings.endpoint(p)
    // A missing endpoint or one the router does not permit stops here with the needs-setup status.
    // The working flag is never set, so the buttons stay enabled.
    if (endpoint == null || !router.permits(endpoint)) {
        status.value = t.aiNeedsSetup
        return
    }
    // Working is set and the old status cleared before launching, which disables the test, fetch
    // and use buttons for the whole run.
    working.value = true
    status.value = ""
    // An error becomes a localized status message through ai.message, and onDone is the hook that
    // clears working.
    launchAction(
        scope = scope,
        onError = { status.value = ai.message(t, it) },
        onDone = { working.value = false },
    ) { body(endpoint) }
}
