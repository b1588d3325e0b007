/*
 * Shows the compiled PDF as a scrolling column of page images and maps taps on a page back to
 * source through the session. The document is opened off the main thread whenever the session's
 * file or version changes, and the previous one is closed only after the new one is in place. A
 * forward-sync jump scrolls to its page and briefly draws a highlight there. The page look chooses
 * the color filter, the paper color and the surround color, which `pageFilter` and `pagesSurround`
 * compute.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.bradania.latex.core.PDFPageLook
import com.bradania.latex.core.SyncTeX

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The preview pane: pages of the compiled PDF that jump back to source on tap.
 *  Refreshes when the session's PDF file or version changes. */
@Composable
fun PdfPane(
    session: ProjectSession,
    platform: Platform,
    modifier: Modifier = Modifier,
    look: PDFPageLook = PDFPageLook.WHITE_PAPER,
    onTapped: () -> Unit = {},
) {
    // With no PDF the pane shows a placeholder and returns early, so none of the effects below are
    // started.
    val file = session.pdfFile
    if (file == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(LocalTexts.current.pdfPlaceholder, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }

    // re-open (and close the old document) whenever the PDF file or its version changes
    val docState = remember { mutableStateOf<PdfDocument?>(null) }
    var doc by docState
    val version = session.pdfVersion
    // A change of file or version cancels any open still running and starts a new one.
    LaunchedEffect(file, version) {
        var opened: PdfDocument? = null
        try {
            withContext(Dispatchers.IO) { opened = openPdfDocument(platform, file) }
        } catch (e: CancellationException) {
            // A newer file or version superseded this open; its document is not kept.
            opened?.close()
            // Rethrown so that cancellation still reaches the coroutine machinery after the partly
            // opened document is closed.
            throw e
        }
        // The new document is published before the old one is closed, so the pages are never drawn
        // from a closed document.
        val old = doc
        doc = opened
        old?.close()
    }
    // Keyed on Unit, so it is created once, and it receives the state holder rather than the
    // current value because `doc` changes after this point.
    DisposableEffect(Unit) { PdfDisposable(docState) }

    // forward-sync highlight + scroll target
    var highlight by remember { mutableStateOf<SyncTeX.Location?>(null) }
    val pdfJump = session.pdfJump
    val scrollDoc = doc
    val pages = rememberLazyListState()
    // Keyed on the document too, so a jump that arrives before the PDF has opened is applied once
    // it opens.
    LaunchedEffect(pdfJump, scrollDoc) {
        val target = session.pdfJump ?: return@LaunchedEffect
        if (doc == null) return@LaunchedEffect
        // SyncTeX pages are 1-based and list items are 0-based: page 3 scrolls to item 2, and page
        // 0 or below clamps to item 0.
        pages.animateScrollToItem((target.location.page - 1).coerceAtLeast(0))
        highlight = target.location
        // The highlight lasts 1.8 s; a newer jump cancels this effect, and that effect sets its
        // own highlight.
        delay(1800)
        highlight = null
    }
    val filter = remember(look) { pageFilter(look) }
    val pdf = doc
    val isDark = LocalDarkTheme.current

    Box(
        modifier.fillMaxSize().background(
            pagesSurround(look, isDark) ?: MaterialTheme.colorScheme.surfaceVariant
        ).testTag("pdf.pages"),
        contentAlignment = Alignment.TopStart,
    ) {
        pdf?.let { d ->
            LazyColumn(
                state = pages,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys such as "3-0" (version 3, first page) change on every recompile, so items
                // are recreated instead of reusing old bitmaps.
                items(d.pageCount, key = { "${session.pdfVersion}-$it" }) { i ->
                    val paper = when {
                        // Darkened takes precedence over a tint, and plain white is used when
                        // neither applies.
                        look.darkened -> DARK_PAPER
                        look.tint != null -> Color(look.pageColor.rgb.argb)
                        else -> Color.White
                    }
                    PdfPageView(
                        doc = d,
                        index = i,
                        highlight = highlight,
                        filter = filter,
                        paper = paper,
                        onTap = { x, y ->
                            session.jumpToSource(i + 1, x, y)
                            onTapped()
                        },
                    )
                }
            }
        }
    }
}

private val DARK_PAPER = Color(0xFF1C1C1C)

@Composable
private fun PdfPageView(
    doc: PdfDocument,
    index: Int,
    highlight: SyncTeX.Location?,
    filter: ColorFilter?,
    paper: Color,
    onTap: (xPt: Double, yPt: Double) -> Unit,
) {
    // Cached per document and page; the pair is width then height, in PDF points.
    val pageSize = remember(doc, index) { doc.pageSize(index) }
    val wPt = pageSize.first
    val hPt = pageSize.second
    // The aspect ratio sizes the page before its bitmap exists, so the layout does not jump when
    // rendering finishes.
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(wPt / hPt).background(paper)) {
        // Clamped so that very narrow or very wide panes still render at between 200 and 2400 px.
        val widthPx = constraints.maxWidth.coerceIn(200, 2400)
        val image = remember(doc, index) { mutableStateOf<ImageBitmap?>(null) }
        // Widths are bucketed in 120 px steps, so 960 to 1079 px all share key 8 and small resizes
        // do not trigger a re-render.
        LaunchedEffect(doc, index, widthPx / 120) { renderPdfPage(doc, index, widthPx, image) }

        // Until the bitmap is ready, only the paper background shows.
        image.value?.let { bmp ->
            Image(
                bitmap = bmp,
                contentDescription = LocalTexts.current.pageN(index + 1),
                modifier = Modifier.fillMaxSize(),
                colorFilter = filter,
            )
        }
        // forward-sync highlight rectangle (PDF points → scaled px)
        if (highlight != null && highlight.page == index + 1) {
            val hl = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
            Canvas(Modifier.fillMaxSize()) {
                // Pixels per point: a 612 pt page drawn 1224 px wide gives 2.0.
                val scale = size.width / wPt
                val r = highlight.rect
                // The rectangle is padded 4 px on each side and 3 px above and below, so it is 8
                // px wider and 6 px taller than the text box.
                drawRect(
                    color = hl,
                    topLeft = Offset(
                        (r.x * scale).toFloat() - 4,
                        (r.y * scale).toFloat() - 3,
                    ),
                    size = Size(
                        (r.width * scale).toFloat() + 8,
                        (r.height * scale).toFloat() + 6,
                    ),
                )
            }
        }
        // tap detector → jumpToSource
        Box(
            Modifier.fillMaxSize().pointerInput(doc, index, PdfTapHandler(wPt, onTap))
        )
    }
}

/**
 * Darkened pages use the fixed dark matrix. A tint scales each channel by its value over 255: for
 * example, a tint of 255, 240, 200 keeps red, multiplies green by about 0.94 and blue by about
 * 0.78, and leaves alpha unchanged. With no tint there is no filter.
 */
fun pageFilter(look: PDFPageLook): ColorFilter? {
    if (look.darkened) {
        return ColorFilter.colorMatrix(ColorMatrix((PDFPageLook.DARK_MATRIX.map { it.toFloat() }).toFloatArray()))
    }
    val tint = look.tint ?: return null
    val r = tint.r / 255f; val g = tint.g / 255f; val b = tint.b / 255f
    return ColorFilter.colorMatrix(
        ColorMatrix(
            floatArrayOf(
                r, 0f, 0f, 0f, 0f,
                0f, g, 0f, 0f, 0f,
                0f, 0f, b, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )
        )
    )
}

/**
 * Darkened pages always get a fixed near-black surround. Otherwise a dark theme or a missing tint
 * returns null, and the caller falls back to the theme's surface variant.
 */
fun pagesSurround(look: PDFPageLook, darkTheme: Boolean): Color? {
    if (look.darkened) return Color(0xFF101315)
    if (darkTheme) return null
    look.tint?.let { return look.pageColor.surround?.let { s -> Color(s.argb) } }
    return null
}
