package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.CompileIssue
import com.bradania.latex.core.ErrorGuide
import com.bradania.latex.core.Plan
import com.bradania.latex.core.Preamble
import com.bradania.latex.core.Project
import com.bradania.latex.core.SpellCheck
import com.bradania.latex.core.TeXEngine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The working screen of one [project]: its files, outline and search beside the source editor and
 * the compiled PDF, the Compile button with the problems it found, and the project's dialogs. A
 * [ProjectSession] lives as long as the screen shows; leaving saves the open file. With
 * [compileOnOpen] the project compiles once when it opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectScreen(
    model: AppModel,
    project: Project,
    compileOnOpen: Boolean = false,
    onBack: () -> Unit,
) {
    val t = LocalTexts.current
    val scope = rememberCoroutineScope()
    val settings = model.settings
    val onboarding = model.onboarding
    // Edits autosave in the session; the disposable saves and records the open file on leaving.
    val session = remember(project) {
        ProjectSession(project, model.platform.cacheRoot, scope, model.texts, model.history)
    }
    val search = remember(session) { SearchModel(session, scope) }
    // The AI fixes asked for the problems of this project's compiles.
    val fixes = remember(session) { AIFixModel(model.ai, session, scope) }
    DisposableEffect(session) {
        // Saved files change what the family's apps read of this project's citations.
        session.onSaved = { model.bradania.publishSoon() }
        // A shared project takes part in co-editing while it is open.
        model.coediting.project(project.dir)?.let { session.attach(it, scope) }
        ProjectSessionDisposable(session, model.bradania, model)
    }
    // The project's link to the Bradania library; what another app of the family sends to the
    // inbox is put at the cursor of the open .tex file.
    val references = remember(session) { ProjectReferences(session, model.bradania) { model.texts } }
    var showReferences by remember { mutableStateOf(false) }
    LaunchedEffect(references, model.bradania.inboxTick, model.bradania.enabled, session.selected) {
        references.receiveInbox()
    }
    // History is recorded while the setting and the plan allow it.
    val keepsHistory = model.keepsHistory
    LaunchedEffect(session, keepsHistory) { session.keepsHistory = keepsHistory }
    // The others in a shared project see the file and line this device is on.
    LaunchedEffect(session, session.coedit, session.selected) {
        snapshotFlow { session.cursorLine }.distinctUntilChanged().collect { session.present() }
    }

    // A failure to start a compile is reported here; the compile's own outcome is the session's.
    val problem = remember { mutableStateOf<String?>(null) }
    val report = remember(t) { ProblemReporter(t, problem) }
    val compile: () -> Unit = {
        problem.value = null
        scope.launch {
            try {
                session.compile(model.client(), settings.keepWorkingCopy)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            }
        }
    }
    LaunchedEffect(session) { if (compileOnOpen) compile() }
    // Ctrl+S saves, Ctrl+Enter compiles.
    val onKey: (Key, Boolean) -> Boolean = { key, ctrl ->
        when {
            ctrl && key == Key.S -> { session.save(); true }
            ctrl && key == Key.Enter -> { compile(); true }
            else -> false
        }
    }

    // Spell checking in the document's language, while the setting is on.
    val checker = model.platform.spellChecker
    val spell = remember(session, checker) { checker?.let { SpellModel(it, scope) } }
    DisposableEffect(spell) { SpellDisposable(spell) }
    // Read again when the index is, after a pause in typing.
    val documentLanguage = remember(session.main, session.index) { session.main?.let(session::text)?.let(Preamble::language) }
    val spellLanguage = if (settings.spellCheck) SpellCheck.language(documentLanguage, t.language.id) else null
    LaunchedEffect(spell, spellLanguage) { snapshotFlow { session.editor.text }.collect { spell?.check(it, spellLanguage) } }

    var dialog by remember { mutableStateOf<EditorDialog?>(null) }
    var readingMaths by remember { mutableStateOf(false) }
    var sideTab by remember { mutableStateOf(SideTab.FILES) }
    var showHistory by remember { mutableStateOf(false) }
    // The project's repository is opened when its dialog is.
    var git by remember { mutableStateOf<GitProjectModel?>(null) }
    var showCoedit by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }
    var plansFor by remember { mutableStateOf<String?>(null) }
    var showAI by remember { mutableStateOf(false) }
    var showAISettings by remember { mutableStateOf(false) }

    // At most one coach mark at a time, picked from where the project stands.
    val result = session.result
    val hint = onboarding.projectHint(
        Onboarding.ProjectState(
            compiledBefore = result != null || session.pdfFile != null,
            canCompile = session.main != null,
            compiling = session.compiling,
            pdfFromThisRun = session.pdfVersion > 0,
            canJump = session.synctex != null,
            errors = result?.errors?.size ?: 0,
            busy = dialog != null || showHistory || git != null || showCoedit || showAccount || plansFor != null || readingMaths || showReferences ||
                showAI || showAISettings,
        ),
    )
    val onDesktop = model.platform.name != "android"
    fun hintText(h: Onboarding.Hint): String? = if (hint == h) t.hint(h, onDesktop) else null

    Column(Modifier.fillMaxSize()) {
        Bar(
            project.name,
            navigation = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t.back) } },
        ) {
            Hinted(hintText(Onboarding.Hint.COMPILE), { onboarding.dismiss(Onboarding.Hint.COMPILE) }) {
                Button(compile, enabled = !session.compiling) { BusyLabel(session.compiling, t.compile) }
            }
            EngineMenu(session)
            TextButton({ dialog = EditorDialog.FIGURE }) { Text(t.insertFigure) }
            TextButton({ dialog = EditorDialog.TABLE }) { Text(t.insertTable) }
            TextButton({ dialog = EditorDialog.WORDS }) { Text(t.wordCount) }
            // History of the open file; without Pro the dialog offers the plans.
            if (session.selected != null) TextButton({ showHistory = true }) { Text(t.historyTitle) }
            if (model.gitAllowed) TextButton({ git = GitProjectModel(project.dir) }) { Text(t.gitSync) }
            if (model.coediting.enabled) TextButton({ showCoedit = true }) { Text(t.coedit) }
            TextButton({ readingMaths = true }) { Text(t.mathRead) }
            TextButton({ showReferences = true }) { Text(t.refsCite) }
            // The AI works for a paid plan; a free one is shown the plans.
            TextButton({ if (model.account.plan == Plan.FREE) plansFor = "pro" else showAI = true }) { Text(t.aiPanelTitle) }
        }
        CompileStatus(
            session, problem.value,
            onSignIn = { showAccount = true },
            onPlans = { plansFor = session.upgradeHint },
        )
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val wide = maxWidth >= 900.dp
            // On a narrow window one pane shows at a time; a new PDF or a jump brings up its pane.
            val paneState = remember { mutableStateOf(Pane.EDITOR) }
            LaunchedEffect(session.pdfVersion) { openPdfPaneWhenNarrow(wide, session, paneState) }
            LaunchedEffect(session.pdfJump) { openPdfPaneOnJump(wide, session, paneState) }
            LaunchedEffect(session.editorJump) { openEditorPaneWhenNarrow(wide, session, paneState) }
            val toEditor = { if (!wide) paneState.value = Pane.EDITOR }

            val side = @Composable { m: Modifier ->
                Sidebar(session, search, sideTab, { sideTab = it }, m, onJump = toEditor) { filesModifier ->
                    FileList(session, filesModifier, toEditor)
                }
            }
            val editor = @Composable { m: Modifier ->
                EditorPane(
                    model, session, references, spell, onKey,
                    errorsHint = hintText(Onboarding.Hint.ERRORS),
                    onErrorsHint = { onboarding.dismiss(Onboarding.Hint.ERRORS) },
                    modifier = m,
                ) { issue ->
                    AIFixCard(model, fixes, issue, onPlans = { plansFor = "pro" }, onSettings = { showAISettings = true }, onCompile = compile)
                }
            }
            val pdf = @Composable { m: Modifier ->
                Box(m) {
                    // Clicking the PDF is what its coach mark teaches, so a click dismisses it.
                    PdfPane(
                        session, model.platform, Modifier.fillMaxSize(), look = settings.pdfPageLook,
                        onTapped = { onboarding.dismiss(Onboarding.Hint.PDF_TAP) },
                    )
                    hintText(Onboarding.Hint.PDF_TAP)?.let {
                        HintPopup(it, HintPlacement.TOP_INSIDE) { onboarding.dismiss(Onboarding.Hint.PDF_TAP) }
                    }
                }
            }
            if (wide) {
                Row(Modifier.fillMaxSize()) {
                    side(Modifier.width(260.dp).fillMaxHeight())
                    VerticalDivider()
                    editor(Modifier.weight(1f).fillMaxHeight())
                    VerticalDivider()
                    pdf(Modifier.weight(1f).fillMaxHeight())
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    val pane = paneState.value
                    PrimaryTabRow(pane.ordinal) {
                        Pane.entries.forEach { p ->
                            Tab(pane == p, { paneState.value = p }, text = { Text(p.label(t), maxLines = 1) })
                        }
                    }
                    when (pane) {
                        Pane.FILES -> side(Modifier.weight(1f).fillMaxWidth())
                        Pane.EDITOR -> editor(Modifier.weight(1f).fillMaxWidth())
                        Pane.PDF -> pdf(Modifier.weight(1f).fillMaxWidth())
                    }
                }
            }
        }
    }

    dialog?.let { EditorDialogView(it, model.platform, session) { dialog = null } }
    val historyFile = session.selected
    if (showHistory && historyFile != null) HistoryDialog(model, session, historyFile) { showHistory = false }
    git?.let { GitSyncDialog(model, session, it) { git = null } }
    if (showCoedit) CoeditDialog(model, session) { showCoedit = false }
    // Signed in, the compile that asked for it runs again.
    if (showAccount) AccountSheet(model, onDismiss = { showAccount = false }, onSignedIn = compile)
    plansFor?.let { PlansDialog(model, focus = it) { plansFor = null } }
    if (readingMaths) MathReaderDialog(model, session) { readingMaths = false }
    if (showReferences) ReferencesSheet(model, session, references) { showReferences = false }
    if (showAI) ModalBottomSheet(onDismissRequest = { showAI = false }) {
        // The panel works on the file of the first problem, or else the open file.
        val aiFile = result?.errors?.firstNotNullOfOrNull { it.file }?.takeIf { it in session.files } ?: session.selected
        AIPanel(
            model,
            contextSource = { aiFile?.let(session::text).orEmpty() },
            contextLog = { session.compileLog.orEmpty() },
            showOwnKeyInfo = { showAISettings = true },
            onChanged = { text -> aiFile?.let { session.change(it) { text } } },
        )
    }
    if (showAISettings) AISettingsDialog(model) { showAISettings = false }
}

/** The engine the project compiles with; automatic leaves it to the server. */
@Composable
private fun EngineMenu(session: ProjectSession) {
    val t = LocalTexts.current
    val label: (TeXEngine?) -> String = { it?.displayName ?: t.compilerAuto }
    ChoiceMenu(
        items = listOf<TeXEngine?>(null) + TeXEngine.entries,
        selected = session.engine,
        onSelect = { session.engine = it },
        label = label,
        trigger = { open ->
            TextButton(open) {
                Text("${t.compiler}: ${label(session.engine)}", maxLines = 1)
                Icon(Icons.Filled.ArrowDropDown, null)
            }
        },
    )
}

/**
 * The last compile's sentence, and a failure to start one; with the sign-in the compile asked
 * for, or the plan its limit names.
 */
@Composable
private fun CompileStatus(session: ProjectSession, problem: String?, onSignIn: () -> Unit, onPlans: () -> Unit) {
    val t = LocalTexts.current
    val message = session.message
    if (message == null && problem == null) return
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
            // A failed compile (no PDF, or no pass to compile with) reads in the error colour.
            val failed = session.needsSignIn || session.result?.hasPdf == false
            message?.let { StatusLine(it, if (failed) MaterialTheme.colorScheme.error else Color.Unspecified) }
            ProblemText(problem)
        }
        if (session.needsSignIn) TextButton(onSignIn) { Text(t.signIn) }
        if (session.upgradeHint != null) TextButton(onPlans) { Text(t.seePlans) }
    }
}

/** The Files tool: the project's text files, the main one starred; a tap opens one. */
@Composable
private fun FileList(session: ProjectSession, modifier: Modifier, onOpen: () -> Unit) {
    val files = session.files
    // The row is called as the composable it declares, not handed over as a lambda.
    val row = FileListItem(files, session, onOpen)
    LazyColumn(modifier) {
        items(
            files.size,
            FileListKeyLookup({ it as String }, files),
            FileListContentTypeLookup(FileListNullKey, files),
        ) { i -> row(this, i) }
    }
}

/** The open file's bar, the editor, spelling suggestions and the problems of the last compile. */
@Composable
private fun EditorPane(
    model: AppModel,
    session: ProjectSession,
    references: ProjectReferences,
    spell: SpellModel?,
    onKey: (Key, Boolean) -> Boolean,
    errorsHint: String?,
    onErrorsHint: () -> Unit,
    modifier: Modifier,
    aiFix: @Composable (CompileIssue) -> Unit,
) {
    val t = LocalTexts.current
    val settings = model.settings
    val file = session.selected
    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                (file ?: t.noFile) + if (session.dirty) " ●" else "",
                Modifier.weight(1f).padding(vertical = 10.dp),
                style = MaterialTheme.typography.labelLarge.copy(textDirection = TextDirection.Content),
                maxLines = 1,
                overflow = TextOverflow.MiddleEllipsis,
            )
            // The main file is the one compiled; another .tex file can be made it.
            if (file != null && file != session.main && file.endsWith(".tex")) {
                TextButton({ session.setMain(file) }) { Text(t.makeMain(file), maxLines = 1) }
            }
            if (file != null && session.synctex != null) {
                TextButton({ session.jumpToPdf(file, session.cursorLine) }) { Text(t.showLineInPdf, maxLines = 1) }
            }
        }
        if (file == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(t.noFile, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            SourceEditor(
                session, references, spell,
                completion = settings.completion,
                lineNumbers = settings.lineNumbers,
                fontSize = settings.editorFontSize,
                onKey = onKey,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        }
        spell?.let { SpellSuggestions(session, it) }
        Problems(session, errorsHint, onErrorsHint, aiFix)
    }
}

/**
 * The errors of the last compile, each with its file and line (a tap goes there) and its AI fix
 * card.
 */
@Composable
private fun Problems(session: ProjectSession, hint: String?, onHint: () -> Unit, aiFix: @Composable (CompileIssue) -> Unit) {
    val t = LocalTexts.current
    val errors = session.result?.errors.orEmpty()
    if (errors.isEmpty()) return
    HorizontalDivider()
    Hinted(hint, onHint) {
        Text(
            t.errorsTitle + " · " + t.errorsN(errors.size),
            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleSmall,
        )
    }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
        items(errors) { issue ->
            ProblemRow(issue) { session.jumpTo(issue.file, issue.line) }
            Box(Modifier.padding(horizontal = 12.dp)) { aiFix(issue) }
        }
    }
}

@Composable
private fun ProblemRow(issue: CompileIssue, onOpen: () -> Unit) {
    val t = LocalTexts.current
    // The guide explains the common TeX errors in plain words.
    val guide = remember(issue.message, t) { ErrorGuide.explain(issue.message, t.language) }
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        val where = listOfNotNull(issue.file?.let(::ltr), issue.line?.let(t.lineN)).joinToString(" · ")
        if (where.isNotEmpty()) {
            Text(where, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        Text(
            issue.message,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace, textDirection = TextDirection.Ltr),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        guide?.let {
            Text(it.what, style = MaterialTheme.typography.bodySmall)
            Text(it.fix, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
