/*
 * A project's references dialog. When references are disabled it shows a pitch for the Bradania
 * features; otherwise it shows three tabs: search and cite, the connected collection or a picker
 * to connect one, and the citation check. Every tab reads the library through the model's Bradania
 * snapshot and acts through ProjectReferences, whose state (references, linked, findings,
 * editedByHand, addLine) decides what is shown. The two confirmation dialogs are composed beside
 * the sheet's Dialog. collectionChoices flattens each catalogue's collections into the indented
 * rows the picker lists.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bradania.family.Catalogue
import com.bradania.family.CollectionLinks
import com.bradania.latex.core.BradaniaPaper
import com.bradania.latex.core.CatalogSnapshot
import com.bradania.latex.core.Citations
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.Texts
import java.net.URI

/**
 * The references sheet of a project, opened from the project screen: cite a paper of the
 * Bradania library at the cursor, the collection the project is connected to, and the check of
 * what it cites. Without the Bradania features (LaTeX Pro and a Bradania app's library on this
 * device) it tells what they give, with the plans.
 */
@Composable
fun ReferencesSheet(model: AppModel, session: ProjectSession, references: ProjectReferences, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    // Tab indexes 0 to 2 follow the label order and the when branches below; the remembered value
    // is lost when the sheet leaves composition.
    var tab by remember { mutableStateOf(0) }
    var showPlans by remember { mutableStateOf(false) }
    // Turning off the platform default width lets the Surface's own 720dp cap set the width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.widthIn(max = 720.dp).fillMaxWidth().heightIn(max = 760.dp).padding(24.dp),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, t.back) }
                    Text(t.refsTitle, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.titleMedium)
                }
                // With references disabled, the pitch replaces all three tabs.
                if (!references.enabled) {
                    Pitch(model.bradania, onPlans = { showPlans = true })
                } else {
                    PrimaryTabRow(tab) {
                        listOf(t.refsCite, t.refsCollection, t.refsCheckTitle).forEachIndexed { i, label ->
                            Tab(tab == i, { tab = i }, text = { Text(label, maxLines = 1) })
                        }
                    }
                    // The else branch takes index 2 and any other value.
                    when (tab) {
                        // Only the cite tab receives onDismiss, which it hands to the row content.
                        0 -> CiteTab(model.bradania.snapshot, references, t, onDismiss)
                        1 -> CollectionTab(model.bradania.snapshot, references, t)
                        else -> CheckTab(model, references, t)
                    }
                }
            }
        }
    }
    // This sits outside the Dialog and has no condition, so its questions can appear on any tab
    // and even while the pitch is showing.
    ReferencesQuestions(session, references, t)
    if (showPlans) PlansDialog(model, focus = "pro", onDismiss = { showPlans = false })
}

/** What citing from Bradania gives; the plans while LaTeX Pro is missing, the need for a Bradania app otherwise. */
@Composable
private fun Pitch(bradania: BradaniaModel, onPlans: () -> Unit) {
    val t = LocalTexts.current
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t.refsPitchTitle, style = MaterialTheme.typography.titleMedium)
        Text(t.refsPitchCite)
        Text(t.refsPitchSend)
        Text(t.refsPitchCheck)
        // These two conditions are independent, so the footer, the button, both or neither may
        // appear.
        if (!bradania.bradaniaPro) Footer(t.refsPitchRequirement)
        if (!bradania.latexPro) Button(onPlans) { Text(t.seePlans) }
    }
}

/** Search the library and cite a paper, or one of its marked passages, at the cursor. */
@Composable
private fun ColumnScope.CiteTab(snapshot: CatalogSnapshot, references: ProjectReferences, t: Texts, onDismiss: () -> Unit) {
    // The query is remembered inside CiteTab, so switching to another tab and back clears it.
    var query by remember { mutableStateOf("") }
    OutlinedTextField(
        query,
        { query = it },
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        label = { Text(t.refsCiteSearch) },
        singleLine = true,
    )
    // Searched again when the query, the library or the connected collection changes.
    val papers: List<BradaniaPaper> = remember(query, snapshot, references.references) {
        references.search(query)
    }
    // When no paper matches, the hint is shown and the early return skips the list.
    if (papers.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(t.refsNoPapers, style = MaterialTheme.typography.titleSmall)
            Footer(t.refsNoPapersHint)
        }
        return
    }
    // Remembering the row content lets every list item reuse one object until the papers,
    // references, texts or onDismiss change.
    val row = remember(papers, references, t, onDismiss) { CiteItemContent(papers, references, t, onDismiss) }
    // weight(1f, fill = false) lets the list grow into the column's remaining height without
    // filling it, so a short result list keeps the sheet short.
    LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
        // Items are keyed by each paper's ref as a string, which keeps their identity as the
        // result list changes.
        items(
            papers.size,
            key = ItemKeyAt({ (it as BradaniaPaper).ref.toString() }, papers),
            contentType = ItemContentTypeAt(NullItemKey, papers),
        ) { row(this, it) }
    }
}

/** The collection the project is connected to, or the picker that connects one. */
@Composable
private fun ColumnScope.CollectionTab(snapshot: CatalogSnapshot, references: ProjectReferences, t: Texts) {
    val refs = references.references
    // A null references value means no collection is connected, so the picker takes the whole tab.
    if (refs == null) {
        ConnectPicker(snapshot, references, t)
        return
    }
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(t.refsLinkedTo(refs.collection), style = MaterialTheme.typography.titleSmall)
        // The collection may have left the library, or its edition may not be on this device.
        if (references.linked == null) {
            Text(t.refsMissing, color = MaterialTheme.colorScheme.error)
        } else {
            // The count comes from the connected link's members, and is 0 when the snapshot has
            // none for it.
            Footer(t.refsPapers(snapshot.members(refs.link)?.size ?: 0))
        }
        // The updated line appears only when the snapshot holds the catalogue for the connected
        // edition.
        snapshot.catalogue(refs.edition)?.let { Footer(t.refsUpdated(t.dateTime(it.updatedAt))) }
        SettingValue(t.refsBibName, ltr(refs.bib))
        // The switch reads on while marksOff is false, and changeMarks receives the new value.
        SettingSwitch(t.refsMarksProject, !refs.marksOff, references::changeMarks)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ references.sync() }) { Text(t.refresh) }
            OutlinedButton(references::unlink) { Text(t.refsUnlink) }
        }
    }
}

/** The library's collections, one to pick, with the bibliography file it is kept in. */
@Composable
private fun ColumnScope.ConnectPicker(snapshot: CatalogSnapshot, references: ProjectReferences, t: Texts) {
    var subcollections by remember { mutableStateOf(true) }
    // The name starts at the default; it is trimmed when connecting, and a blank name disables the
    // connect button.
    var bib by remember { mutableStateOf(ProjectConfig.References.DEFAULT_BIB) }
    // This holds the picked row as (edition, library, collection id), the same form as each row's
    // id below, so exactly one radio button matches it; null until a row is picked.
    val picked: MutableState<Triple<String, String, String>?> = remember { mutableStateOf(null) }
    // The list is rebuilt when the subcollections switch changes, so the paper counts follow it.
    // The pick survives the rebuild because its triple does not include that flag.
    val choices = remember(snapshot, subcollections) { collectionChoices(snapshot, subcollections) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(t.refsConnect, style = MaterialTheme.typography.titleSmall)
        Footer(t.refsConnectHint)
        // The update hint shows only if some catalogue carries no collections at all.
        if (choices.isEmpty()) {
            Text(t.refsNoCollections)
            // An edition that shares no collections needs a newer Bradania app.
            if (snapshot.catalogues.any { it.collections == null }) Footer(t.refsUpdateBradania)
        }
    }
    LazyColumn(Modifier.fillMaxWidth().weight(1f, fill = false)) {
        // Keys join edition, library and collection id, matching the triple used for picking.
        items(
            choices.size,
            key = ConnectItemKeyAt({ (it as CollectionChoice).let { c -> "${c.edition}:${c.library}:${c.collection.id}" } }, choices),
            contentType = ConnectItemContentTypeAt(ConnectNullItemKey, choices),
        ) { i ->
            val choice = choices[i]
            val id = Triple(choice.edition, choice.library, choice.collection.id)
            val onPick = remember(id, picked) { ConnectPickAction(id, picked) }
            val onRadio = remember(id, picked) { ConnectPickSecondAction(id, picked) }
            // The indent grows by 16dp per level: depth 0 starts at 16dp, depth 2 at 48dp.
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onPick).padding(start = (16 + 16 * choice.depth).dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(picked.value == id, onRadio)
                // Content text direction lays out each collection id by its own script, left to
                // right or right to left.
                Text(
                    choice.collection.id,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(textDirection = TextDirection.Content),
                )
                Footer(t.refsPapers(choice.papers))
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingSwitch(t.refsSubcollections, subcollections) { subcollections = it }
        OutlinedTextField(bib, { bib = it }, Modifier.fillMaxWidth(), label = { Text(t.refsBibName) }, singleLine = true)
        // The link takes the subcollections switch as it is when pressed, not as it was when the
        // row was picked. The bibliography name is sent trimmed, so "  refs.bib " becomes
        // "refs.bib".
        Button(
            {
                picked.value?.let { (edition, library, collection) ->
                    references.connect(CollectionLinks.Link(edition, library, collection, subcollections), bib.trim())
                }
            },
            enabled = picked.value != null && bib.isNotBlank(),
        ) { Text(t.refsConnectButton) }
    }
}

/**
 * Every collection of the library, each library's tree in order with nested ones under their
 * parent, and how many papers connecting it brings (its subcollections' too when [subcollections]).
 */
private fun collectionChoices(snapshot: CatalogSnapshot, subcollections: Boolean): List<CollectionChoice> = buildList {
    for (catalogue in snapshot.catalogues) {
        // Catalogues whose collections are null add no rows.
        val collections = catalogue.collections ?: continue
        // Each library within a catalogue gets its own tree.
        for ((library, own) in collections.groupBy { it.library }) {
            val ids = own.mapTo(HashSet()) { it.id }
            // A parent that is absent, or not among this library's ids, maps to null, so orphans
            // become roots instead of being lost. For example, A (no parent), B (parent A) and C
            // (parent X, not present) give roots [A, C] and children of A [B].
            val children = own.groupBy { c -> c.parent?.takeIf { it in ids } }
            // The local add first emits a collection, then its children one level deeper, so each
            // child directly follows its parent. Its inner add(CollectionChoice) call goes to the
            // list by argument type.
            fun add(c: Catalogue.Collection, depth: Int) {
                val link = CollectionLinks.Link(catalogue.edition, library, c.id, subcollections)
                // The paper count uses a link built with the current subcollections flag, and is 0
                // when members returns null.
                add(CollectionChoice(catalogue.edition, library, c, depth, snapshot.members(link)?.size ?: 0))
                children[c.id].orEmpty().forEach { add(it, depth + 1) }
            }
            // Roots come in the order they appear in the library's collections.
            children[null].orEmpty().forEach { add(it, 0) }
        }
    }
}

/** The check of the project's citations against the library, with the entries it can update. */
@Composable
private fun CheckTab(model: AppModel, references: ProjectReferences, t: Texts) {
    // Checked each time the tab opens.
    LaunchedEffect(references) { references.check() }
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Refresh runs the same check again on demand.
        Button(references::check) { Text(t.refresh) }
        if (references.findings.isEmpty()) Text(t.refsCheckClean)
    }
    LazyColumn(Modifier.fillMaxWidth()) {
        // Finding rows have no keys, so they are identified by position.
        items(references.findings.size) { i ->
            val f = references.findings[i]
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only retractions are drawn in the error colour.
                Text(
                    describeFinding(t, f),
                    Modifier.weight(1f),
                    color = if (f.kind == Citations.Finding.Kind.RETRACTED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.Content),
                )
                // The open button appears only for findings that carry an address.
                f.url?.let { url -> TextButton({ model.platform.openUrl(url) }) { Text(t.open) } }
                if (references.canUpdate(f)) TextButton({ references.update(f) }) { Text(t.refsUpdateFromBradania) }
            }
            // Each row, including the last, is followed by a divider.
            HorizontalDivider()
        }
    }
}

/** One finding as a line: the notice with who published it, the missing entry, or the fields that differ. */
private fun describeFinding(t: Texts, f: Citations.Finding): String {
    // The title is used when it is non-empty; otherwise the citation key is used.
    val name = f.title?.takeIf { it.isNotEmpty() } ?: f.key
    // A notice names the site it was published on, where its address gives one.
    val by = f.url?.let { runCatching { URI(it).host }.getOrNull() } ?: f.key
    // Because this when is an expression, it must cover every Kind, so a new kind needs a branch
    // here.
    return when (f.kind) {
        Citations.Finding.Kind.RETRACTED -> t.refsFindingRetracted(name, by)
        Citations.Finding.Kind.CONCERN -> t.refsFindingConcern(name, by)
        // Corrected notices pass the key first and the name second, unlike retracted and concern.
        Citations.Finding.Kind.CORRECTED -> t.refsFindingCorrected(f.key, name)
        Citations.Finding.Kind.NOT_IN_BIB -> t.refsFindingNotInBib(f.key)
        // A mismatch gives one message per differing field, joined with "; ", so a DOI and a year
        // difference give two messages. A null mismatch gives an empty string.
        Citations.Finding.Kind.MISMATCH -> f.mismatch?.fields.orEmpty().joinToString("; ") { field ->
            when (field.name) {
                Citations.Mismatch.Field.Name.DOI -> t.refsFindingMismatch(f.key, t.refsMismatchDoi(field.bib, field.bradania))
                Citations.Mismatch.Field.Name.YEAR -> t.refsFindingMismatch(f.key, t.refsMismatchYear(field.bib, field.bradania))
            }
        }
    }
}

/** The sheet's questions: overwrite a hand-edited managed file, add the bibliography line to the main file. */
@Composable
private fun ReferencesQuestions(session: ProjectSession, references: ProjectReferences, t: Texts) {
    // Keep answers the hand-edit question until the file is found edited again.
    var keep by remember { mutableStateOf(false) }
    // The effect runs whenever editedByHand changes. Once the file is no longer marked edited,
    // keep resets, so a later hand edit asks again.
    LaunchedEffect(references.editedByHand) { if (!references.editedByHand) keep = false }
    val refs = references.references
    // Connected references are required because the body names their bibliography file.
    if (references.editedByHand && !keep && refs != null) {
        ConfirmDialog(
            title = t.refsEditedTitle,
            body = t.refsEditedBody(ltr(refs.bib)),
            confirm = t.refsOverwrite,
            destructive = true,
            onConfirm = references::overwrite,
            onDismiss = { keep = true },
        )
    }
    // Any non-null addLine shows the question, and each answer is reported back as true or false.
    // A null main file gives an empty name in the title.
    references.addLine?.let {
        ConfirmDialog(
            title = t.refsAddLineTitle(ltr(session.main.orEmpty())),
            body = null,
            confirm = t.refsAdd,
            onConfirm = { references.answerAddLine(true) },
            onDismiss = { references.answerAddLine(false) },
        )
    }
}
