/*
 * Code editor for LaTeX source, holding the session's editor value; every change passes through
 * SourceEditorEditFunction. The latest TextLayoutResult, captured in onTextLayout, drives four
 * things: the line numbers drawn behind the text, the spelling underlines drawn over it, scrolling
 * to a requested line, and placing the completion popup. Completion keeps a completing flag, set
 * by edits that change the text, plus a chosen index. The key handler reads both before the field
 * sees a key, so arrows, Tab, Enter and Escape work the list while it shows. SpellSuggestions
 * offers replacement chips for the misspelled word at the cursor and looks them up asynchronously.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.bradania.latex.core.Completion
import com.bradania.latex.core.LineIndex

/** How many completions the list under the cursor shows. */
private const val COMPLETIONS_SHOWN = 8

/**
 * The source editor over the session's open file: LaTeX colouring, line numbers when [lineNumbers],
 * spell marks from [spell], completion while typing when [completion] (citations from [references]), and the Ctrl shortcuts
 * [onKey] takes. Every change goes to the session.
 */
@Composable
internal fun SourceEditor(
    session: ProjectSession,
    references: ProjectReferences,
    spell: SpellModel?,
    completion: Boolean,
    lineNumbers: Boolean,
    fontSize: Int,
    onKey: (Key, Boolean) -> Boolean,
    modifier: Modifier = Modifier,
) {
    val value = session.editor
    val dark = LocalDarkTheme.current
    val density = LocalDensity.current
    // Line height is 1.45 times the font size, so a size of 14 gives 20.3 sp. The number style
    // below is copied from this one, so numbers share the text's size and line height.
    val style = MaterialTheme.typography.bodyMedium.copy(
        fontFamily = FontFamily.Monospace,
        fontSize = fontSize.sp,
        lineHeight = (fontSize * 1.45f).sp,
        color = MaterialTheme.colorScheme.onSurface,
        // Source is always laid out left to right.
        textDirection = TextDirection.Ltr,
    )
    // Keyed on the session, so opening another session builds a new edit function, while
    // recompositions within one session reuse it.
    val edit = remember(session) { SourceEditorEditFunction(session) }
    val colouring = remember(dark) { LaTeXColouring(dark) }
    // Stays null until the first layout pass, and every step below that draws or positions
    // something returns early until then.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val scroll = rememberScrollState()
    val focus = remember { FocusRequester() }

    // Completion shows after typing, not after moving the cursor, and closes on Escape.
    var completing by remember(session) { mutableStateOf(false) }
    var chosen by remember { mutableIntStateOf(0) }
    // Recomputed whenever any key changes. The list is empty while completion is off, while not
    // completing, while a range is selected, or when Completion.context finds no fragment at the
    // cursor; otherwise it holds at most 8 entries.
    val suggestions = remember(completing, completion, value.text, value.selection, session.index) {
        if (!completing || !completion || !value.selection.collapsed) emptyList()
        else Completion.context(value.text, value.selection.start)
            ?.let { Completion.suggestions(it, value.text, session.index, references.citationSources(session.index), session.selected) }
            .orEmpty().take(COMPLETIONS_SHOWN)
    }
    // The suggestion is applied to session.editor.text as it stands now, not to the value captured
    // at composition, and the cursor is set collapsed at the returned position. Because edit is
    // called directly rather than through onValueChange, completing stays false after the
    // insertion.
    fun accept(s: Completion.Suggestion) {
        val (text, cursor) = s.apply(session.editor.text)
        completing = false
        edit(TextFieldValue(text, TextRange(cursor)))
    }

    // The numbers beside the editor, measured for the widest line number.
    val measurer = rememberTextMeasurer()
    val numberStyle = style.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Null when line numbers are off. The gutter width comes from measuring as many nines as the
    // line count has digits, plus 12 dp: 1234 lines measure "9999".
    val numbers = if (!lineNumbers) null else remember(value.text, numberStyle, measurer, density) {
        val lines = LineIndex(value.text)
        val widest = measurer.measure("9".repeat(lines.count.toString().length), numberStyle).size.width
        LineNumbers(lines, measurer, numberStyle, with(density) { widest.toDp() } + 12.dp)
    }
    // Zero without a gutter; both the field's start padding and the popup's x position add this
    // width.
    val start = numbers?.width ?: 0.dp
    val errorColour = MaterialTheme.colorScheme.error

    // A jump (outline, search, problems, PDF) scrolls its line into view once, then is done.
    val jump = session.editorJump
    LaunchedEffect(jump, layout) {
        val l = layout ?: return@LaunchedEffect
        if (jump == null) return@LaunchedEffect
        // The offset comes from the text the layout was built from, clamped to its length, so a
        // jump past the end lands on the last line.
        val offset = LineIndex(l.layoutInput.text.text).start(jump.line).coerceAtMost(l.layoutInput.text.length)
        val top = l.getLineTop(l.getLineForOffset(offset))
        // Scrolls so the line sits 48 dp below the top of the view, clamped at 0 for lines near
        // the start. Clearing editorJump afterwards restarts the effect, which then returns at
        // once on null.
        scroll.animateScrollTo((top - with(density) { 48.dp.toPx() }).toInt().coerceAtLeast(0))
        session.editorJump = null
        focus.requestFocus()
    }

    Box(modifier.background(MaterialTheme.colorScheme.surface)) {
        Box(
            Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .drawBehind {
                    // Only the numbers of the lines in view are drawn.
                    val l = layout ?: return@drawBehind
                    val n = numbers ?: return@drawBehind
                    // Matches the field's top padding, because layout coordinates begin 8 dp below
                    // the top of the scrolled box.
                    val padTop = 8.dp.toPx()
                    val length = l.layoutInput.text.length
                    // The layout lines at the top and bottom of the viewport are wrapped visual
                    // lines, so each is mapped through its start or end offset back to a LineIndex
                    // line. Numbers therefore count source lines, and a wrapped line gets one
                    // number.
                    val first = n.lines.line(l.getLineStart(l.getLineForVerticalPosition(scroll.value - padTop)))
                    val last = n.lines.line(
                        l.getLineEnd(l.getLineForVerticalPosition(scroll.value + scroll.viewportSize - padTop)),
                    )
                    for (line in first..last) {
                        val offset = n.lines.start(line)
                        // The numbers are rebuilt from value.text while the layout may still hold
                        // the previous text, so a line starting beyond the laid-out text ends the
                        // loop.
                        if (offset > length) break
                        val measured = n.measurer.measure(line.toString(), n.style)
                        // Each number is right-aligned 6 dp inside the gutter and placed level
                        // with the top of the visual line holding its start.
                        drawText(
                            measured,
                            topLeft = Offset(
                                n.width.toPx() - 6.dp.toPx() - measured.size.width,
                                padTop + l.getLineTop(l.getLineForOffset(offset)),
                            ),
                        )
                    }
                },
        ) {
            BasicTextField(
                value,
                onValueChange = {
                    // Typing opens completion; moving the cursor alone closes it.
                    completing = it.text != session.editor.text
                    chosen = 0
                    edit(it)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = start + 8.dp, top = 8.dp, end = 8.dp, bottom = 8.dp)
                    .focusRequester(focus)
                    .onPreviewKeyEvent(
                        SourceEditorKeyHandler { key, ctrl ->
                            if (suggestions.isNotEmpty() && !ctrl) {
                                // Taken only while the list shows and Ctrl is up. Down and Up wrap
                                // around: with 5 entries, Down from 4 gives 0 and Up from 0 gives
                                // (0+5-1)%5 = 4. The chosen index is clamped because the list can
                                // shrink after a move. Returning true marks the key as taken here,
                                // and any other key goes on to onKey.
                                when (key) {
                                    Key.DirectionDown -> { chosen = (chosen + 1) % suggestions.size; true }
                                    Key.DirectionUp -> { chosen = (chosen + suggestions.size - 1) % suggestions.size; true }
                                    Key.Tab, Key.Enter -> { accept(suggestions[chosen.coerceAtMost(suggestions.lastIndex)]); true }
                                    Key.Escape -> { completing = false; true }
                                    else -> onKey(key, ctrl)
                                }
                            } else {
                                onKey(key, ctrl)
                            }
                        },
                    )
                    .drawWithContent {
                        // The content is drawn first, so the underlines lie over the text.
                        drawContent()
                        // Spell marks: a line under each misspelled word still reading the same.
                        val l = layout ?: return@drawWithContent
                        val text = l.layoutInput.text.text
                        for ((word, seen) in spell?.misspelled.orEmpty()) {
                            // A mark is skipped when its range runs past the laid-out text or the
                            // text there no longer equals the word seen when it was checked; stale
                            // marks left by edits are therefore not drawn.
                            if (word.end > text.length || !text.regionMatches(word.start, seen, 0, seen.length)) continue
                            val firstLine = l.getLineForOffset(word.start)
                            val lastLine = l.getLineForOffset(word.end)
                            // A word that wraps gets one segment per visual line: from its start
                            // to the line's right edge, across any full middle lines, and from the
                            // left edge of its last line to its end.
                            for (line in firstLine..lastLine) {
                                val x0 = if (line == firstLine) l.getHorizontalPosition(word.start, true) else l.getLineLeft(line)
                                val x1 = if (line == lastLine) l.getHorizontalPosition(word.end, true) else l.getLineRight(line)
                                // The underline sits 2 dp below the baseline, 1.5 dp thick.
                                val y = l.getLineBaseline(line) + 2.dp.toPx()
                                drawLine(errorColour, Offset(x0, y), Offset(x1, y), strokeWidth = 1.5.dp.toPx())
                            }
                        }
                    },
                textStyle = style,
                visualTransformation = colouring,
                onTextLayout = { layout = it },
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
            val l = layout
            if (suggestions.isNotEmpty() && l != null) {
                // The list opens under the cursor.
                val cursor = l.getCursorRect(value.selection.start.coerceAtMost(l.layoutInput.text.length))
                // The cursor rectangle is in layout coordinates, so the field's start padding,
                // gutter included, and its 8 dp top padding are added to open the list just under
                // the cursor.
                val x = with(density) { (start + 8.dp).roundToPx() } + cursor.left.toInt()
                val y = with(density) { 8.dp.roundToPx() } + cursor.bottom.toInt()
                // A non-focusable popup leaves focus, and with it the key events, in the text
                // field, which lets the preview handler move through the list.
                Popup(offset = IntOffset(x, y), properties = PopupProperties(focusable = false)) {
                    Completions(suggestions, chosen.coerceAtMost(suggestions.lastIndex), ::accept)
                }
            }
        }
    }
}

/** The completions for the fragment at the cursor; the chosen one is tinted. */
@Composable
private fun Completions(
    suggestions: List<Completion.Suggestion>,
    chosen: Int,
    onPick: (Completion.Suggestion) -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.small,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        // Rows are at least 200 dp and at most 420 dp wide; a long detail is cut with an ellipsis,
        // not widening the list.
        Column(Modifier.widthIn(min = 200.dp, max = 420.dp).padding(vertical = 4.dp)) {
            suggestions.forEachIndexed { i, s ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            if (i == chosen) MaterialTheme.colorScheme.secondaryContainer
                            else MaterialTheme.colorScheme.surface.copy(alpha = 0f),
                        )
                        .clickable { onPick(s) }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        s.label,
                        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                        maxLines = 1,
                    )
                    (s.detail ?: s.note)?.let {
                        // The detail is preferred to the note, and only one of them shows.
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The spelling suggestions for the misspelled word at the cursor; picking one replaces the word.
 * Nothing while the cursor is on no misspelled word.
 */
@Composable
internal fun SpellSuggestions(session: ProjectSession, spell: SpellModel) {
    val t = LocalTexts.current
    val text = session.editor.text
    // Emits nothing at all when the cursor is on no misspelled word.
    val word = spell.wordAt(text, session.editor.selection.start) ?: return
    val written = word.of(text)
    // The lookup restarts whenever the written word changes, and each result is paired with the
    // word it was computed for.
    val found by produceState<Pair<String, List<String>>?>(null, written) { value = written to spell.suggestions(written) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The state can still hold the result for a previous word until the new lookup finishes;
        // that result fails the comparison, so the spinner shows instead of stale suggestions.
        val list = found?.takeIf { it.first == written }?.second
        when {
            list == null -> SmallSpinner()
            list.isEmpty() -> Text(
                t.spellNoSuggestions,
                Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            else -> list.forEach { s ->
                AssistChip(onClick = { session.replace(word.start, word.end, s) }, label = { Text(s) })
            }
        }
    }
}
