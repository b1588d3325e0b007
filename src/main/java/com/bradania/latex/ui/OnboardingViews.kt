package com.bradania.latex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.bradania.latex.core.Texts
import kotlinx.coroutines.launch

/**
 * First-run intro screen. Three pages: welcome, how to bring files in, and free vs paid.
 *
 * [canOpenFolder] false leaves the open-folder line out of the second page.
 */
@Composable
fun IntroScreen(
    canOpenFolder: Boolean,
    onSample: () -> Unit,
    onImportZip: () -> Unit,
    onPlans: () -> Unit,
    onClose: () -> Unit,
) {
    val t = LocalTexts.current
    // This count drives the pager, the indicator dots and lastPage. The when below must keep a
    // branch for each page, and its else branch is the last page.
    val pageCount = 3
    val pager = rememberPagerState { pageCount }
    val scope = rememberCoroutineScope()
    // Decides both the top-bar label and which footer buttons show.
    val lastPage = pager.currentPage == pageCount - 1
    Column(Modifier.fillMaxSize()) {
        // Top bar: "Skip" (or "Close" on the last page) leaves the intro.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) {
                Text(if (lastPage) t.close else t.introSkip)
            }
        }

        HorizontalPager(state = pager, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
            // Each page is vertically scrollable while filling at least the pager's height, so the
            // text and the "See plans" button stay reachable on a short window.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The height is captured outside the scroll, because inside verticalScroll the
                // incoming height is unbounded.
                val fill = maxHeight
                // heightIn comes after verticalScroll, so the minimum height applies to the
                // scrolled content. Content that fits is centered by Arrangement.Center, and
                // content that is taller scrolls.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .heightIn(min = fill)
                        .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Column(
                        Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                    when (page) {
                        0 -> IntroPage(
                            title = t.introWelcomeTitle,
                            lines = listOf(t.introAbout, t.introFiles, t.introServer),
                        )
                        // listOfNotNull drops the folder line when canOpenFolder is false, leaving
                        // two bullets.
                        1 -> IntroPage(
                            title = t.introBringTitle,
                            lines = listOfNotNull(
                                t.introBringZip,
                                if (canOpenFolder) t.introBringFolder else null,
                                t.introBringSample,
                            ),
                        )
                        else -> {
                            IntroPage(
                                title = t.introFreeTitle,
                                lines = listOf(t.introFree, t.introSignIn, t.introPaid),
                            )
                            // 18dp is the 6dp bullet plus the 12dp spacer in IntroPage, so the
                            // button lines up with the bullet text.
                            OutlinedButton(onClick = onPlans, modifier = Modifier.padding(start = 18.dp)) {
                                Text(t.seePlans)
                            }
                        }
                    }
                    }
                }
            }
        }

        // Page indicator dots.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            repeat(pageCount) { i ->
                val active = i == pager.currentPage
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .size(8.dp)
                        .background(
                            if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                            CircleShape,
                        ),
                )
            }
        }

        // Footer actions: Next mid-flow; on the last page, Try the sample (primary) + Import (secondary).
        Column(
            Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Cap the action buttons' width so they don't stretch across a wide window.
            Column(Modifier.widthIn(max = 560.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!lastPage) {
                    // currentPage is read at click time, not when the lambda is created. Next only
                    // shows before the last page, so the target stays within 0 until pageCount.
                    val next: () -> Unit = remember(scope, pager) {
                        { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } }
                    }
                    Button(onClick = next, modifier = Modifier.fillMaxWidth()) { Text(t.introNext) }
                } else {
                    Button(onClick = onSample, modifier = Modifier.fillMaxWidth()) { Text(t.trySample) }
                    OutlinedButton(onClick = onImportZip, modifier = Modifier.fillMaxWidth()) { Text(t.importZip) }
                }
            }
        }
    }
}

/** One pager slide: a bold title over a few bullet lines. */
@Composable
private fun IntroPage(title: String, lines: List<String>) {
    Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineSmall)
    lines.forEach { line ->
        Row(verticalAlignment = Alignment.Top) {
            // The bullet is a 6dp primary-colored dot, and the Row aligns it to the top of a
            // possibly multi-line text.
            Box(
                Modifier.padding(top = 9.dp).size(6.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
            )
            Spacer(Modifier.width(12.dp))
            Text(line, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

// --- coach marks ---

/** The picked text for a hint (the click/tap wording differs on desktop). */
fun Texts.hint(hint: Onboarding.Hint, onDesktop: Boolean): String = when (hint) {
    Onboarding.Hint.COMPILE -> hintCompile
    // Desktop gets the click wording and everything else gets the tap wording.
    Onboarding.Hint.PDF_TAP -> if (onDesktop) hintPdfClick else hintPdfTap
    Onboarding.Hint.ERRORS -> hintErrors
}

/**
 * Wraps [content] and, while [text] is non-null, shows a hint bubble for it in a [Popup] placed
 * below its end edge; [onDismiss] is called when the hint is acknowledged.
 */
@Composable
fun Hinted(text: String?, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        content()
        // This always uses BELOW_END, so a hint shown through Hinted always has an arrow slot.
        if (text != null) HintPopup(text, HintPlacement.BELOW_END, onDismiss)
    }
}

/**
 * Places [HintCallout] in a popup positioned by [HintPosition] according to [placement]; only
 * [HintPlacement.BELOW_END] draws an arrow.
 */
@Composable
fun HintPopup(text: String, placement: HintPlacement, onDismiss: () -> Unit) {
    val density = LocalDensity.current
    // Minus one means the arrow position isn't known yet. HintCallout reserves the arrow's row but
    // skips drawing while the value is negative, so the bubble doesn't jump when a real position
    // arrives.
    val arrowAtPx = remember { mutableIntStateOf(-1) }
    // Keyed on density and placement, so the pixel margins are rounded again when the screen
    // density changes. Only BELOW_END gets the arrow state; other placements get null.
    val provider = remember(density, placement) {
        HintPosition(
            placement = placement,
            margin = with(density) { 2.dp.roundToPx() },
            gap = with(density) { 8.dp.roundToPx() },
            arrowInset = with(density) { 20.dp.roundToPx() },
            arrow = arrowAtPx.takeIf { placement == HintPlacement.BELOW_END },
        )
    }
    // Not focusable, so the hint doesn't take focus away from the content under it.
    Popup(popupPositionProvider = provider, properties = PopupProperties(focusable = false)) {
        // Reading the state value here recomposes the callout whenever arrowAtPx changes.
        HintCallout(text, arrowAtPx = arrowAtPx.value.takeIf { placement == HintPlacement.BELOW_END }, onDismiss)
    }
}

/** The hint bubble itself: an up-arrow (only when it points at something) over an inverse rounded card. */
@Composable
private fun HintCallout(text: String, arrowAtPx: Int?, onDismiss: () -> Unit) {
    val t = LocalTexts.current
    // Inverse surface (dark) on the light scheme, light on the dark.
    val fill = MaterialTheme.colorScheme.inverseSurface
    // Left is absolute so that, in right-to-left layouts too, the arrow is measured from the same
    // edge as absolutePadding and the arrowAtPx offset.
    Column(
        Modifier.widthIn(max = 340.dp).padding(bottom = 8.dp),
        horizontalAlignment = AbsoluteAlignment.Left,
    ) {
        // Up-arrow: the triangle's center lands at [arrowAtPx] from the bubble's left edge,
        // never placed past that edge.
        if (arrowAtPx != null) {
            val d = LocalDensity.current
            val arrowWidth = 16.dp
            // Example: arrowAtPx 40 at density 2 gives 20dp, minus half the 16dp width, so 12dp of
            // left padding. The triangle then spans 12dp to 28dp with its center at 20dp. The
            // coercion keeps the padding from going negative, which Compose padding rejects, for
            // example while arrowAtPx is still -1.
            val shift = (with(d) { arrowAtPx.toDp() } - arrowWidth / 2).coerceAtLeast(0.dp)
            androidx.compose.foundation.Canvas(
                Modifier.absolutePadding(left = shift).size(arrowWidth, 8.dp),
            ) {
                // A negative position draws nothing, but the Canvas still takes its 16x8dp slot.
                if (arrowAtPx < 0) return@Canvas
                drawPath(
                    Path().apply {
                        moveTo(0f, size.height)
                        lineTo(size.width / 2, 0f)
                        lineTo(size.width, size.height)
                        close()
                    },
                    color = fill,
                )
            }
        }
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = fill,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            shadowElevation = 4.dp,
        ) {
            Row(
                Modifier.padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight without fill lets long text wrap inside the 340dp cap and keeps the
                // dismiss button visible. Short text still leaves the bubble narrow.
                Text(text, Modifier.weight(1f, fill = false).padding(vertical = 6.dp),
                    style = MaterialTheme.typography.bodyMedium)
                TextButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.inversePrimary,
                    ),
                ) { Text(t.gotIt) }
            }
        }
    }
}

/**
 * A card with a title, a short body and two actions: see plans ([onPlans]) and close ([onDismiss]).
 */
@Composable
fun BradaniaCard(onPlans: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val t = LocalTexts.current
    Surface(
        modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(t.familyPriceTitle, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Text(t.bradaniaCardBody, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onPlans) { Text(t.seePlans) }
                TextButton(onClick = onDismiss) { Text(t.close) }
            }
        }
    }
}
