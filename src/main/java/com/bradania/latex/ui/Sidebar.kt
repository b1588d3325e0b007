/*
 * Draws the sidebar: a tab strip whose selected tab comes from the caller, and below it the Files,
 * Outline or Search panel for that tab. Outline reads the outline list from the session's index.
 * Search reads and edits the SearchModel, turning its state into text fields, option chips, a
 * status line and per-file lists of MatchRow hits. Tab changes and jumps go back to the caller
 * only through onTab and onJump, and the sidebar keeps no tab state of its own.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.OutlineItem
import com.bradania.latex.core.ProjectSearch
import com.bradania.latex.core.Texts

/**
 * The sidebar: a tab strip painted with the panel colour, over whichever
 * tool is active. The Files tool is supplied by the host.
 */
@Composable
fun Sidebar(
  session: ProjectSession,
  search: SearchModel,
  tab: SideTab,
  onTab: (SideTab) -> Unit,
  modifier: Modifier,
  onJump: () -> Unit,
  files: @Composable (Modifier) -> Unit,
) {
  val t = LocalTexts.current
  Column(modifier.background(MaterialTheme.colorScheme.surfaceContainerLow)) {
    // Scrollable so long tab labels are not clipped on a narrow panel.
    PrimaryScrollableTabRow(
      tab.ordinal, containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
      edgePadding = 0.dp,
    ) {
      // The row's selected index is tab.ordinal, which is the position of tab in SideTab.entries,
      // so the highlight lands on the tab built for it here. A click only reports the choice
      // through onTab; the panel changes when the caller passes a new tab.
      SideTab.entries.forEach { s ->
        Tab(tab == s, { onTab(s) }, text = { Text(s.label(t), maxLines = 1) })
      }
    }
    // Each branch hands its panel weight(1f), so the panel fills the height under the strip. The
    // files lambda must apply the modifier it receives for that to hold.
    when (tab) {
      SideTab.FILES -> files(Modifier.weight(1f).fillMaxWidth())
      SideTab.OUTLINE -> Outline(session, Modifier.weight(1f).fillMaxWidth(), onJump)
      SideTab.SEARCH -> Search(session, search, Modifier.weight(1f).fillMaxWidth(), onJump)
    }
  }
}

/**
 * Returns a label only for these four kinds and null for every other kind, so callers must handle
 * a missing label.
 */
internal fun Texts.kind(k: OutlineItem.Kind) = when (k) {
  OutlineItem.Kind.FRAME -> kindFrame
  OutlineItem.Kind.FIGURE -> kindFigure
  OutlineItem.Kind.TABLE -> kindTable
  OutlineItem.Kind.EQUATION -> kindEquation
  else -> null // other kinds carry no label
}

@Composable
private fun Outline(session: ProjectSession, modifier: Modifier, onJump: () -> Unit) {
  val t = LocalTexts.current
  // Read on each recomposition. When the list is empty, a hint replaces the list and nothing below
  // runs.
  val items = session.index.outline
  if (items.isEmpty()) {
    Text(t.outlineEmpty, modifier.padding(16.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium)
    return
  }
  LazyColumn(modifier) {
    // The key combines file and offset, so items with the same title in different places stay
    // distinct. A row jumps to the item's offset (OutlineItemContent), not to a line.
    val row = OutlineItemContent(items, session, onJump, t)
    // One lazy item per outline entry, addressed by index; row(this, i) renders entry i inside the
    // item scope.
    items(
      items.size,
      OutlineItemKeys({ (it as OutlineItem).let { item -> "${item.file}#${item.offset}" } }, items),
      OutlineItemContentTypes(OutlineNoKey, items),
    ) { i -> row(this, i) }
  }
}

@Composable
private fun Search(session: ProjectSession, search: SearchModel, modifier: Modifier, onJump: () -> Unit) {
  val t = LocalTexts.current
  // Shared by both fields. Content direction lets a right-to-left query lay out by its own text
  // rather than the locale.
  val code = MaterialTheme.typography.bodyMedium.copy(
    fontFamily = FontFamily.Monospace,
    textDirection = TextDirection.Content,
  )
  // Remembered only while this panel is composed, so switching away from the Search tab drops an
  // open confirmation.
  var confirming by remember { mutableStateOf(false) }
  if (confirming) {
    // The message uses the current match count, or 0 when there are no results. Confirming calls
    // replaceAll, and the trailing lambda only resets confirming.
    ConfirmDialog(
      t.confirmReplaceAll(search.results?.matches?.size ?: 0),
      null, t.replaceAll, onConfirm = search::replaceAll,
    ) { confirming = false }
  }
  Column(
    modifier.padding(horizontal = 10.dp, vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    // Query edits go through changeQuery, while the replacement below is assigned straight to the
    // model's property.
    OutlinedTextField(
      search.query, search::changeQuery, Modifier.fillMaxWidth(),
      singleLine = true, textStyle = code, label = { Text(t.searchField) },
    )
    OutlinedTextField(
      search.replacement, { search.replacement = it }, Modifier.fillMaxWidth(),
      singleLine = true, textStyle = code, label = { Text(t.replaceField) },
    )
    Row(
      Modifier.horizontalScroll(rememberScrollState()),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // Option toggles as chips; the row scrolls if it outgrows the width.
      FilterChip(search.regex, { search.changeRegex(!search.regex) }, label = { Text(t.searchRegex) })
      FilterChip(search.caseSensitive, { search.changeCase(!search.caseSensitive) },
        label = { Text(t.searchCase) })
      FilterChip(search.wholeWord, { search.changeWholeWord(!search.wholeWord) },
        label = { Text(t.searchWholeWord) })
    }
    // Kept in a local val so the when below can smart-cast it after the null check.
    val results = search.results
    // The first true case wins: a pattern error outranks a replacement count, which outranks the
    // match summary, and null means no status text. Example: 12 matches with truncated set gives
    // the matches text, then " · ", then the too-many text.
    val status = when {
      search.invalid != null -> t.searchInvalid(search.invalid ?: "")
      search.replaced != null -> t.replacedN(search.replaced ?: 0)
      results == null -> null
      results.matches.isEmpty() -> t.searchNoMatches
      else -> t.searchMatches(results.matches.size) +
        if (results.truncated) " · " + t.searchTooMany else ""
    }
    // Status line plus the confirmed replace-all action.
    Row(verticalAlignment = Alignment.CenterVertically) {
      if (status != null) {
        // Pattern errors use the error colour; every other status uses the muted variant.
        Text(status, Modifier.weight(1f),
          color = if (search.invalid != null) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall)
      }
      // The replace-all button appears only when there is at least one match.
      if (!results?.matches.isNullOrEmpty()) {
        Button(onClick = { confirming = true }) { Text(t.replaceAll) }
      }
    }
    val matches = results?.matches.orEmpty()
    LazyColumn(Modifier.weight(1f)) {
      // groupBy keeps files in the order of their first match and keeps hits in their original
      // order within each file. Each group emits a header keyed "file:" plus the path, then its
      // hits.
      matches.groupBy { it.file }.forEach { (file, inFile) ->
        item(key = "file:$file") {
          Text(file, Modifier.padding(top = 8.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.primary,
            // File paths follow their own text direction.
            style = MaterialTheme.typography.labelLarge.copy(
              textDirection = TextDirection.Content))
        }
        // A hit selects its match (SearchJumpAction); its Replace edits that one match.
        val row = SearchMatchItem(inFile, session, onJump, search)
        // Hits are keyed by file and start offset, so each match keeps its item identity while the
        // list changes around it.
        items(
          inFile.size,
          SearchItemKeys({ (it as ProjectSearch.Match).let { m -> "${m.file}@${m.start}" } }, inFile),
          SearchItemContentTypes(SearchNoKey, inFile),
        ) { i -> row(this, i) }
      }
    }
  }
}

/** One hit: the line with its match span highlighted; tap jumps, Replace edits it in place. */
@Composable internal fun MatchRow(
  m: ProjectSearch.Match,
  onOpen: () -> Unit,
  onReplace: () -> Unit,
) {
  val t = LocalTexts.current
  // Up to 30 characters of leading context, then the match, then the rest of the line.
  val from = (m.inLine.first - 30).coerceAtLeast(0)
  // to is one past the last matched character, clamped to the line length. Example: inLine 40..44
  // on a 100-character line gives from 10 and to 45. The row then shows an ellipsis, characters 10
  // to 39, the highlighted 40 to 44, then 45 onward. With inLine.first at 12, from is 0 and no
  // ellipsis is added.
  val to = (m.inLine.last + 1).coerceAtMost(m.lineText.length)
  val line = buildAnnotatedString {
    if (from > 0) append("…")
    // substring needs inLine.first within 0..lineText.length. trimStart drops indentation so the
    // context begins at text.
    append(m.lineText.substring(from, m.inLine.first).trimStart())
    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold,
      background = MaterialTheme.colorScheme.tertiaryContainer)) {
      append(m.lineText.substring(m.inLine.first, to))
    }
    // The tail is not shortened here; maxLines and the ellipsis overflow below clip it on screen.
    append(m.lineText.substring(to))
  }
  // Tapping anywhere on the row opens the hit, while the Replace button at the end takes its own
  // clicks.
  Row(
    Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(t.lineN(m.line), color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall)
      Text(line, maxLines = 1, overflow = TextOverflow.Ellipsis,
        // Source lines are always shown left-to-right.
        style = MaterialTheme.typography.bodySmall.copy(
          fontFamily = FontFamily.Monospace,
          textDirection = TextDirection.Ltr,
        ))
    }
    TextButton(onClick = onReplace) {
      Text(t.replace, style = MaterialTheme.typography.labelMedium)
    }
  }
}
