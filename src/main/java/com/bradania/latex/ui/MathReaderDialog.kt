/*
 * Collects maths input in one of two ways, reads it into LaTeX candidates and inserts the chosen
 * candidate into the editor. The dialog owns all the state: the source, crop rectangle, strokes,
 * pad size, candidates and error text. CropView and HandwritingPad write into that state directly,
 * and the read lambda takes the input from it. Reading runs on the IO dispatcher, then refills the
 * candidate list. The confirm buttons pick an insertion mode from the cursor position.
 * ModelDownload is shared with the settings and follows the reader's download state.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.FormulaImage
import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.PixelRect

import java.text.NumberFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maths from a picture or from handwriting, put at the cursor of [session]: a picture from one of
 * the platform's sources is framed by dragging, or the formula is written on the pad with a pen
 * and an eraser. The engine [MathReader] routes the input to reads it; its candidates are
 * previewed with the platform's renderer, and the one picked goes in inline or displayed.
 */
@Composable
fun MathReaderDialog(model: AppModel, session: ProjectSession, onDismiss: () -> Unit) {
    // Localised strings; they are also passed to the AI model's message formatter when a read
    // fails.
    val t = LocalTexts.current
    val math = model.math
    val platform = model.platform
    val scope = rememberCoroutineScope()
    // The dialog opens on the handwriting pad; a picture source replaces this only once a picture
    // arrives.
    var source by remember { mutableStateOf<MathSource>(MathSource.Drawing) }
    // Replaced with the picture's full bounds when a picture is delivered; CropView then changes
    // it in place as the frame is dragged.
    val crop = remember { mutableStateOf(PixelRect(0, 0, 1, 1)) }
    // Each stroke is a list of pad-space points; HandwritingPad appends and erases strokes here,
    // and read passes the same list to drawnFormula.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    var erasing by remember { mutableStateOf(false) }
    // Set by the pad's onSizeChanged, so drawnFormula knows the canvas the points were drawn on.
    val padSize = remember { mutableStateOf(IntSize.Zero) }
    var candidates by remember { mutableStateOf<List<String>>(emptyList()) }
    // Index into candidates; reset to 0 after every read so it never points past a shorter new
    // list.
    var chosen by remember { mutableIntStateOf(0) }
    // True from the start of a read until launchAction's onDone, which keeps the Read button
    // disabled so reads never overlap.
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Converted once per composition; the same width draws the ink and is handed to drawnFormula.
    val pen = with(LocalDensity.current) { 3.dp.toPx() }

    val pictures = platform.rememberMathPictures { bitmap ->
        // A new picture is framed whole, and what was read before is dropped.
        source = MathSource.Picture(bitmap)
        crop.value = PixelRect(0, 0, bitmap.width, bitmap.height)
        candidates = emptyList()
        problem = null
    }
    // The route is looked up per input kind, so switching between picture and pad can change the
    // engine.
    val kind = if (source is MathSource.Picture) MathInput.Kind.IMAGE else MathInput.Kind.DRAWING
    // Read so the route follows pairing and AI settings changes.
    model.ai.revision
    // engine may be null when no route exists; the when block below then shows setup text instead
    // of the Read button.
    val engine = math.route(kind).engine
    // The device reads only once its model is downloaded.
    val needsModel = engine == MathEngine.DEVICE && !math.modelHere

    // Builds the input from whichever source is active; when that yields null, the lambda returns
    // without touching working or problem.
    val read: () -> Unit = read@{
        val input = when (val s = source) {
            is MathSource.Picture -> MathInput(MathInput.Kind.IMAGE, s.bitmap.grayCrop(crop.value))
            MathSource.Drawing -> drawnFormula(strokes, padSize.value, pen)
        } ?: return@read
        // Set before launching, and the old problem is cleared so a stale message never sits
        // beside a fresh read.
        working = true
        problem = null
        // A FormulaImage.Problem means the engine could not read the input and gets the plain
        // failure text; any other exception is worded by the AI model.
        scope.launchAction(
            onError = { problem = if (it is FormulaImage.Problem) t.mathFailed else model.ai.message(t, it) },
            onDone = { working = false },
        ) {
            // readFormula runs off the main thread; the state writes after it resume in the
            // composition scope.
            val found = withContext(Dispatchers.IO) { readFormula(math, input) }
            // A null result (no route available) and an empty result both leave the list empty.
            // They are then told apart: null asks for setup, empty means nothing was recognised.
            candidates = found.orEmpty()
            chosen = 0
            if (found == null) problem = t.aiNeedsSetup
            else if (found.isEmpty()) problem = t.mathFailed
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t.mathRead) },
        text = {
            Column(
                Modifier.widthIn(max = 640.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Going back to the pad drops earlier candidates and errors but keeps the
                    // strokes, so a drawing survives a look at a picture source.
                    FilterChip(
                        selected = source == MathSource.Drawing,
                        onClick = {
                            source = MathSource.Drawing
                            candidates = emptyList()
                            problem = null
                        },
                        label = { Text(t.mathDraw) },
                    )
                    // One button per source the platform offers; picking one ends in the
                    // rememberMathPictures callback above.
                    pictures.forEach { picture ->
                        OutlinedButton(onClick = picture.pick) {
                            Text(
                                when (picture.kind) {
                                    MathPictureSource.Kind.CAMERA -> t.mathCamera
                                    MathPictureSource.Kind.PHOTOS -> t.fromPhotos
                                    MathPictureSource.Kind.FILES -> t.fromFiles
                                    MathPictureSource.Kind.CLIPBOARD -> t.mathClipboard
                                },
                            )
                        }
                    }
                }

                when (val s = source) {
                    is MathSource.Picture -> {
                        // The crop state is shared, so the frame the user drags is exactly the
                        // region read cuts out with grayCrop.
                        CropView(s.bitmap, crop)
                        Footer(t.mathCropHint)
                    }
                    MathSource.Drawing -> {
                        HandwritingPad(strokes, erasing, pen, padSize)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Toggling erasing changes the pad's pointerInput key, which restarts
                            // its gesture handler in the new mode.
                            FilterChip(selected = !erasing, onClick = { erasing = false }, label = { Text(t.mathPen) })
                            FilterChip(selected = erasing, onClick = { erasing = true }, label = { Text(t.mathEraser) })
                            // Clearing only empties the strokes; candidates already read stay
                            // until Another or a new read.
                            TextButton(onClick = { strokes.clear() }, enabled = strokes.isNotEmpty()) { Text(t.mathClear) }
                        }
                        Footer(t.mathPadHint)
                    }
                }

                when {
                    // Checked first, so a device route without its model offers the download
                    // instead of a Read button that could not work.
                    needsModel -> ModelDownload(math)
                    engine == null -> {
                        // Without a route, an Intel Mac can still read through an own key.
                        if (platform.intelMac) {
                            Footer(t.mathIntelMac)
                            Footer(t.mathIntelMacOwnKey)
                        } else {
                            ProblemText(t.aiNeedsSetup)
                        }
                    }
                    else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A picture can always be read; the pad needs at least one stroke.
                        val drawn = source !is MathSource.Drawing || strokes.isNotEmpty()
                        Button(onClick = read, enabled = !working && drawn) { BusyLabel(working, t.mathReadButton) }
                        // Notes that the COMPUTER engine is doing the reading.
                        if (engine == MathEngine.COMPUTER) Footer(t.mathEngineComputer)
                    }
                }
                ProblemText(problem)

                if (candidates.isNotEmpty()) {
                    // Previewed in the style the formula will take at the cursor.
                    val display = FormulaInsertion.mode(session.editor.text, session.editor.selection.start) ==
                        FormulaInsertion.Mode.DISPLAY
                    // The whole row is clickable, so tapping either the preview or the source text
                    // selects that candidate.
                    candidates.forEachIndexed { i, latex ->
                        Row(
                            Modifier.fillMaxWidth().clickable { chosen = i }.padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the whole row picks the candidate.
                            RadioButton(selected = chosen == i, onClick = null)
                            Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // With no renderer, only the LaTeX text shows; the trailing block
                                // supplies the footer shown in place of a preview that fails.
                                platform.mathRenderer?.Formula(latex, display, Modifier.heightIn(max = 120.dp)) {
                                    Footer(t.mathPreviewFailed)
                                }
                                // The source is forced left-to-right so backslashes and braces
                                // keep their order in right-to-left languages.
                                Text(
                                    latex,
                                    style = MaterialTheme.typography.bodySmall.copy(
                                        fontFamily = FontFamily.Monospace,
                                        textDirection = TextDirection.Ltr,
                                    ),
                                )
                            }
                        }
                    }
                    // Starts over on the same source: candidates, strokes and the problem go,
                    // while the picture and its crop stay.
                    TextButton(
                        onClick = {
                            candidates = emptyList()
                            strokes.clear()
                            problem = null
                        },
                    ) { Text(t.mathAnother) }
                }
            }
        },
        confirmButton = {
            val latex = candidates.getOrNull(chosen)
            // Inside maths the formula goes in bare; elsewhere inline or as its own equation.
            val insert: (FormulaInsertion.Mode?) -> Unit = { mode ->
                if (latex != null) {
                    // The mode was chosen from the same cursor position the preview used, so the
                    // inserted form matches what was shown.
                    insertFormula(session, latex, mode)
                    onDismiss()
                }
            }
            val inMaths = FormulaInsertion.mode(session.editor.text, session.editor.selection.start) == null
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null mode from FormulaInsertion means the cursor already sits in maths, so one
                // Insert button puts the formula in bare.
                if (inMaths) {
                    TextButton(onClick = { insert(null) }, enabled = latex != null) { Text(t.insert) }
                } else {
                    TextButton(onClick = { insert(FormulaInsertion.Mode.INLINE) }, enabled = latex != null) { Text(t.mathInline) }
                    TextButton(onClick = { insert(FormulaInsertion.Mode.DISPLAY) }, enabled = latex != null) { Text(t.mathDisplay) }
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t.cancel) } },
    )
}

/** The picture fitted into the view, with the crop frame that dragging moves or resizes. */
@Composable
private fun CropView(bitmap: ImageBitmap, crop: MutableState<PixelRect>) {
    // The canvas size, which Fit needs to map between picture pixels and view coordinates.
    val size = remember { mutableStateOf(IntSize.Zero) }
    // Touch radius around the frame's corners and edges, handed to the gesture so it can grab a
    // handle.
    val grab = with(LocalDensity.current) { 24.dp.toPx() }
    val frameColor = MaterialTheme.colorScheme.primary
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(280.dp)
            .onSizeChanged { size.value = it }
            .pointerInput(bitmap) {
                // Keyed on the bitmap, so a new picture restarts the gesture with the new image's
                // bounds.
                awaitEachGesture { formulaCropGesture(bitmap, size, crop, grab) { crop.value = it } }
            },
    ) {
        // Fit places the bitmap in the view; its x, y, w and h are recomputed on every draw from
        // the current size.
        val fit = Fit(bitmap, size.value)
        drawImage(bitmap, dstOffset = IntOffset(fit.x, fit.y), dstSize = IntSize(fit.w, fit.h))
        // Maps the crop from picture pixels into view space, so the frame lines up with the scaled
        // image.
        val frame = fit.view(crop.value)
        drawRect(frameColor, frame.topLeft, frame.size, style = Stroke(2.dp.toPx()))
        for (corner in corners(frame)) drawCircle(frameColor, 5.dp.toPx(), corner)
    }
}

/** The pad the formula is written on: the strokes so far, the one under way, and the eraser. */
@Composable
private fun HandwritingPad(
    strokes: SnapshotStateList<List<Offset>>,
    erasing: Boolean,
    pen: Float,
    size: MutableState<IntSize>,
) {
    // The stroke being drawn; it is drawn together with the finished strokes until the gesture
    // ends.
    val current = remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Eraser reach: strokes within this distance of the pointer are candidates for removal.
    val reach = with(LocalDensity.current) { 12.dp.toPx() }
    // Black on a fixed white background, independent of the theme, so the ink looks the same in
    // dark mode.
    val ink = Color.Black
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(220.dp)
            .background(Color.White)
            .border(1.dp, MaterialTheme.colorScheme.outline)
            .onSizeChanged { size.value = it }
            .pointerInput(erasing) {
                // Keyed on erasing, so switching tools ends the old handler and starts one in the
                // new mode.
                awaitEachGesture { handwritingGesture(erasing, strokes, reach, current) }
            },
    ) {
        for (stroke in strokes + listOf(current.value)) {
            // A polygon needs two points to draw a segment, so a single tap is drawn as a dot of
            // pen diameter; an empty current stroke draws nothing.
            if (stroke.size == 1) drawCircle(ink, pen / 2, stroke[0])
            else if (stroke.size > 1) drawPoints(stroke, PointMode.Polygon, ink, pen, StrokeCap.Round)
        }
    }
}

/**
 * The on-device model's download, offered where the device would read but has no model yet, and
 * in the settings.
 */
@Composable
internal fun ModelDownload(math: MathReader) {
    val t = LocalTexts.current
    // Downloading shows progress and a stop button; every other state offers the download, with
    // the error detail first if it failed.
    when (val state = math.model) {
        is MathReader.ModelState.Downloading -> {
            LinearProgressIndicator(progress = { state.progress.toFloat() }, modifier = Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Footer(t.mathDownloading)
                TextButton(onClick = math::cancelDownload) { Text(t.mathStopDownload) }
            }
        }
        else -> {
            // Decimal megabytes rounded down by integer division, so 45,600,000 bytes shows as 45
            // MB, grouped per the UI locale.
            val megabytes = NumberFormat.getIntegerInstance(t.locale).format(math.pin.bytes / 1_000_000)
            Footer(t.mathModelNeeded("$megabytes MB"))
            if (state is MathReader.ModelState.Failed) ProblemText(t.mathDownloadFailed(state.detail))
            Button(onClick = math::install) { Text(t.mathDownload) }
        }
    }
}
