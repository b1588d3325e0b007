package com.bradania.latex.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.bradania.family.FamilyProduct
import com.bradania.family.FamilyTextField
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.Appearance
import com.bradania.latex.core.BradaniaApps
import com.bradania.latex.core.CompileMessages
import com.bradania.latex.core.EditorPreferences
import com.bradania.latex.core.HelpContent
import com.bradania.latex.core.PageColor
import com.bradania.latex.core.Texts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The app's settings over the library: account, language and look, the editor, the PDF pages,
 * Git accounts, formulas, the family's apps with cited marks, privacy and storage, help, the
 * developer servers and the licences. Each switch and field writes its preference the moment it
 * changes. A licence opens in place of the rows, and the back arrow returns from it to them.
 */
@Composable
fun SettingsDialog(model: AppModel, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val settings = model.settings
    val platform = model.platform
    var licence by remember { mutableStateOf<Licence?>(null) }
    var showAccount by remember { mutableStateOf(false) }
    var showHistory by remember { mutableStateOf(false) }
    var showAI by remember { mutableStateOf(false) }
    var showGit by remember { mutableStateOf(false) }
    var showPlans by remember { mutableStateOf(false) }
    // The help page open over the settings: "guide" or "faq".
    var help by remember { mutableStateOf<String?>(null) }
    // Only an open licence has a back action of its own; otherwise back leaves the settings.
    val inline = licence?.let { SettingsInline(onBack = { licence = null }) }
    SettingsPage(licence?.name ?: t.settings, inline?.onBack ?: onDismiss) {
        val open = licence
        if (open != null) {
            SelectionContainer {
                Text(open.text, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
            }
        } else {
            AccountSection(model, onAccount = { showAccount = true })
            SettingsSection(t.general) {
                if (!platform.languageInSystemSettings) {
                    // Null follows the system's languages.
                    SettingChoice(
                        t.uiLanguage, listOf<AppLanguage?>(null) + AppLanguage.entries, model.language,
                        LanguageChange(model),
                        label = { it?.endonym ?: t.languageSystem },
                    )
                    Footer(t.languageFooter)
                }
                SettingChoice(
                    t.appearance, Appearance.entries, settings.appearance, AppearanceChange(settings),
                    label = { appearanceName(t, it) },
                )
            }
            SettingsSection(t.editorSection) {
                SettingChoice(
                    t.fontSize, EditorPreferences.fontSizes.toList(), settings.editorFontSize,
                    settings::changeEditorFontSize, label = Int::toString,
                )
                SettingSwitch(t.completionWhileTyping, settings.completion, CompletionToggle(settings))
                SettingSwitch(t.lineNumbers, settings.lineNumbers, LineNumbersToggle(settings))
                SettingSwitch(t.spellCheck, settings.spellCheck, SpellCheckToggle(settings))
                Footer(t.spellCheckFooter)
                Footer(t.spellCheckEnglish)
                SettingSwitch(t.mathPreview, settings.mathPreview, MathPreviewToggle(settings))
            }
            SettingsSection(t.pdfSection) {
                SettingSwitch(t.darkPdfPages, settings.darkPdfPages, DarkPdfPagesToggle(settings))
                Footer(t.darkPdfFooter)
                // A custom colour kept from before stays choosable beside the presets.
                val colors = (PageColor.PRESETS + settings.pageColor).distinct()
                SettingChoice(
                    t.pageColor, colors, settings.pageColor, PageColorChange(settings),
                    label = { pageColorName(t, it) },
                )
                Footer(t.pageColorFooter)
            }
            SettingsSection(null) {
                TextButton(onClick = { showHistory = true }) { Text(t.fileHistory) }
                // Without git access, the accounts lead to the plans, as Import from Git does.
                TextButton(onClick = { if (model.gitAllowed) showGit = true else showPlans = true }) { Text(t.gitAccounts) }
            }
            // Where the AI works (this device, a paired computer or an own key), and its setup.
            SettingsSection(t.aiTitle) {
                TextButton(onClick = { showAI = true }) { Text(t.aiSettings) }
            }
            if (model.math.onDevice) SettingsSection(t.mathSettings) {
                val state = model.math.model
                SettingValue(
                    t.mathModel,
                    when (state) {
                        MathReader.ModelState.Installed -> t.mathDownloaded
                        is MathReader.ModelState.Downloading -> t.mathDownloading
                        else -> "—"
                    },
                )
                if (state == MathReader.ModelState.Installed) {
                    TextButton(onClick = RemoveMathReader(model.math)) {
                        Text(t.mathRemoveModel, color = MaterialTheme.colorScheme.error)
                    }
                } else {
                    ModelDownload(model.math)
                }
                Footer(t.mathDeviceFooter)
            }
            // Serving this computer to the user's other devices, where the platform has a door.
            model.computerHost?.let { ComputerHostSection(model, it) }
            // The family's apps and their notices show whether or not a catalogue is there.
            SettingsSection(t.bradaniaAppsHeader) {
                val apps = model.bradaniaApps
                apps.products.forEach { BradaniaAppRow(apps, it) }
                Footer(t.bradaniaAppsFooter)
                SettingSwitch(t.bradaniaNotices, apps.noticesEnabled) { apps.noticesEnabled = it }
                Footer(t.bradaniaNoticesFooter)
                if (model.bradania.available) {
                    SettingSwitch(t.refsMarks, model.bradania.marksOn, ChangeMarksHandler(model.bradania))
                    Footer(t.refsMarksFooter)
                }
            }
            PrivacySection(model)
            SettingsSection(null) {
                TextButton(onClick = { help = "guide" }) { Text(t.settingsGuide) }
                TextButton(onClick = { help = "faq" }) { Text(t.settingsFaq) }
                TextButton(onClick = { platform.openUrl(t.language.guideUrl(HelpContent.Platform.PC.id, "troubleshooting")) }) {
                    Text(t.settingsTroubleshooting)
                }
                // The intro shows over the library once the settings are closed.
                TextButton(onClick = { model.onboarding.replayIntro(); onDismiss() }) { Text(t.introReplay) }
            }
            if (platform.isDevelopment) DeveloperSection(settings)
            val licences = remember { platform.licences() }
            if (licences.isNotEmpty()) SettingsSection(t.licences) {
                licences.forEach { l -> TextButton(onClick = { licence = l }) { Text(l.name) } }
            }
        }
    }
    if (showAccount) AccountSheet(model, onDismiss = { showAccount = false })
    if (showHistory) HistorySettingsDialog(model, onDismiss = { showHistory = false })
    if (showAI) AISettingsDialog(model, onDismiss = { showAI = false })
    if (showGit) GitAccountsDialog(model, onDismiss = { showGit = false })
    if (showPlans) PlansDialog(model, onDismiss = { showPlans = false })
    help?.let { HelpDialog(model, it, onDismiss = { help = null }) }
}

/** Who is signed in and on which plan; the button opens the account sheet. */
@Composable
private fun AccountSection(model: AppModel, onAccount: () -> Unit) {
    val t = LocalTexts.current
    val session = model.account.session
    SettingsSection(t.account) {
        SettingValue(session?.let { t.signedInAs(ltr(it.email)) } ?: t.notSignedIn, planStatus(t, model.account))
        TextButton(onClick = onAccount) { Text(if (session == null) t.signIn else t.account) }
    }
}

/**
 * Keeping the working copy on the server, deleting the copies kept there, and the compile cache
 * on this device with its size. One of the two deletions runs at a time; what finished last is
 * told below them.
 */
@Composable
private fun PrivacySection(model: AppModel) {
    val t = LocalTexts.current
    val settings = model.settings
    val scope = rememberCoroutineScope()
    // The compile outputs of every project, as ProjectSession keeps them.
    val cache = remember { File(model.platform.cacheRoot, "compile") }
    val cacheBytes = remember { mutableStateOf(0L) }
    // Which deletion runs ("cache" or "server"), and which one finished.
    val busy = remember { mutableStateOf<String?>(null) }
    val done = remember { mutableStateOf<String?>(null) }
    val problem = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(cache) { cacheBytes.value = withContext(Dispatchers.IO, CacheBytesTask(cache)) }
    SettingsSection(t.privacySection) {
        SettingSwitch(t.keepCopy, settings.keepWorkingCopy, KeepWorkingCopyToggle(settings))
        Footer(t.keepCopyFooter)
        TextButton(
            enabled = busy.value == null,
            onClick = {
                busy.value = "server"
                done.value = null
                problem.value = null
                scope.launchAction(
                    { problem.value = CompileMessages.describe(it, t).first },
                    { busy.value = null },
                    ServerCopyReset(model, done),
                )
            },
        ) { BusyLabel(busy.value == "server", t.serverCopies) }
        Footer(t.serverCopiesFooter)
        SettingValue(t.compileCache, size(t, cacheBytes.value))
        TextButton(
            enabled = busy.value == null,
            onClick = {
                busy.value = "cache"
                done.value = null
                problem.value = null
                // The action clears busy itself once the cache is gone; a failure clears it here.
                scope.launchAction(
                    { busy.value = null; problem.value = t.somethingWrong(it.message ?: it.javaClass.simpleName) },
                    {},
                ) { coroutineScope(ClearCacheAction(cache, cacheBytes, busy, done)) }
            },
        ) { BusyLabel(busy.value == "cache", t.clearCache) }
        Footer(t.compileCacheFooter)
        when (done.value) {
            "server" -> StatusLine(t.serverCopiesDeleted, MaterialTheme.colorScheme.primary)
            "cache" -> StatusLine(t.cacheCleared, MaterialTheme.colorScheme.primary)
        }
        ProblemText(problem.value)
    }
}

/** The development server with its token, and the co-editing relay with its e-mail address. */
@Composable
private fun DeveloperSection(settings: AppSettings) {
    val t = LocalTexts.current
    SettingsSection(t.developerSection) {
        OutlinedTextField(
            settings.devServer, DevServerChange(settings), Modifier.fillMaxWidth(),
            label = { Text(t.devServer) }, singleLine = true,
        )
        OutlinedTextField(
            settings.devToken, DevTokenChange(settings), Modifier.fillMaxWidth(),
            label = { Text(t.token) }, singleLine = true,
        )
        Footer(if (settings.usesDevServer) t.usingDev(ltr(settings.serverUrl)) else t.devEmpty)
        OutlinedTextField(
            settings.devCoedit, coeditSettingsDevCoeditRef(settings), Modifier.fillMaxWidth(),
            label = { Text(t.coeditRelay) }, singleLine = true,
        )
        OutlinedTextField(
            settings.devCoeditEmail, coeditSettingsDevCoeditEmailRef(settings), Modifier.fillMaxWidth(),
            label = { Text(t.coeditEmail) }, singleLine = true,
        )
    }
}

private fun appearanceName(t: Texts, appearance: Appearance): String = when (appearance) {
    Appearance.SYSTEM -> t.appearanceSystem
    Appearance.LIGHT -> t.appearanceLight
    Appearance.DARK -> t.appearanceDark
}

private fun pageColorName(t: Texts, color: PageColor): String = when (color.kind) {
    PageColor.Kind.PAPER -> t.pageColorPaper
    PageColor.Kind.SEPIA -> t.pageColorSepia
    PageColor.Kind.GREEN -> t.pageColorGreen
    PageColor.Kind.GRAY -> t.pageColorGray
    PageColor.Kind.CUSTOM -> t.pageColorCustom
}

/** One app of the family, with its name and line, and the way it opens on this device. */
@Composable
private fun BradaniaAppRow(apps: BradaniaAppsModel, product: FamilyProduct) {
    val t = LocalTexts.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(apps.text(product, FamilyTextField.NAME, t))
            apps.text(product, FamilyTextField.LINE, t).takeIf(String::isNotBlank)?.let { Footer(it) }
        }
        when (val way = apps.way(product).kind) {
            BradaniaApps.Way.Kind.NONE -> Unit
            BradaniaApps.Way.Kind.HERE -> Text(t.bradaniaInstalledPc, color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> TextButton(onClick = { apps.open(product) }) { Text(wayLabel(t, way)) }
        }
    }
}

/**
 * The Guide ([section] "guide") or the questions and answers ("faq") as this installation offers
 * them. A row whose texts Texts holds shows them here; the others open their page on the site.
 */
@Composable
private fun HelpDialog(model: AppModel, section: String, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    val offered = HelpContent.Offered(
        platform = HelpContent.Platform.PC,
        ai = model.ai.fixOffered,
        coedit = model.coediting.enabled,
        compileAccount = !model.settings.usesDevServer,
        mathModel = model.math.onDevice,
    )
    val guide = section == "guide"
    val rows = (if (guide) HelpContent.guide(offered) else HelpContent.faq(offered)).associateWith { helpTexts(t, section, it) }
    SettingsPage(if (guide) t.settingsGuide else t.settingsFaq, onDismiss) {
        SettingsSection(if (guide) t.guideFeatures else null) {
            rows.values.filterNotNull().forEach { (title, body) ->
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body)
            }
        }
        val named = rows.filterValues { it == null }.keys.mapNotNull { id -> helpName(t, id)?.let { id to it } }
        if (named.isNotEmpty()) SettingsSection(t.guideMore) {
            named.forEach { (id, name) ->
                TextButton(onClick = {
                    val url = HelpContent.place("$section.$id")
                        ?.let { (page, anchor) -> t.language.guideUrl(HelpContent.Platform.PC.id, page, anchor) }
                    model.platform.openUrl(url ?: t.language.siteUrl())
                }) { Text(name) }
            }
        }
        if (guide) TextButton(onClick = { model.platform.openUrl(t.language.guideUrl(HelpContent.Platform.PC.id)) }) {
            Text(t.guideOnSite)
        }
    }
}

/** A help row's title and body (a Guide step) or question and answer, where Texts has them. */
private fun helpTexts(t: Texts, section: String, id: String): Pair<String, String>? = if (section == "guide") {
    when (id) {
        "start" -> t.guideStartBody
        "write" -> t.guideWriteBody
        "compile" -> t.guideCompileBody
        "sync" -> t.guideSyncBody
        "math" -> t.guideMathBody + "\n" + t.guideMathPicturesBody
        "cite" -> t.guideCiteBody
        "history" -> t.guideHistoryBody
        "git" -> t.guideGitBody
        "ai" -> t.guideAIBody
        else -> null
    }?.let { body -> helpName(t, id)!! to body }
} else {
    when (id) {
        "server" -> t.faqServerQ to t.faqServerA
        "subscription" -> t.faqSubscriptionQ to t.faqSubscriptionA
        "cjk" -> t.faqCjkQ to t.faqCjkA
        "bradania" -> t.faqBradaniaQ to t.faqBradaniaA
        "devices" -> t.faqDevicesQ to t.faqDevicesA
        else -> null
    }
}

/** The name the program already gives the feature of a help row, if it has one. */
private fun helpName(t: Texts, id: String): String? = when (id) {
    "start" -> t.guideStart
    "write" -> t.guideWrite
    "compile" -> t.guideCompile
    "sync" -> t.guideSync
    "math" -> t.mathSettings
    "cite" -> t.guideCite
    "history" -> t.historyTitle
    "git" -> t.guideGit
    "coedit" -> t.coedit
    "ai" -> t.aiTitle
    "computer" -> t.aiOwnComputer
    "import" -> t.importZip
    "signIn" -> t.signIn
    else -> null
}
