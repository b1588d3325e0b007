package com.bradania.latex.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup against its anchor, kept inside the window by [margin], and keeps a pointer
 * from the popup to the anchor's centre.
 */
internal class HintPosition(
    private val placement: HintPlacement,
    private val gap: Int,
    private val margin: Int,
    private val arrowInset: Int,
    /** Receives the pointer's x within the popup, if a pointer is shown. */
    private val arrow: MutableIntState?,
) : PopupPositionProvider {

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val wantedX = when (placement) {
            HintPlacement.BELOW_END ->
                if (layoutDirection == LayoutDirection.Rtl) anchorBounds.left
                else anchorBounds.right - popupContentSize.width

            HintPlacement.TOP_INSIDE ->
                // Centred over the anchor.
                anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        }
        val wantedY = when (placement) {
            HintPlacement.BELOW_END ->
                anchorBounds.bottom + gap

            // Set a little below the top of the anchor, not flush against it.
            HintPlacement.TOP_INSIDE ->
                anchorBounds.top + gap * 6
        }

        // The floor at margin keeps the range below from inverting, which would make coerceIn
        // throw. For example, window 400, popup 380, margin 16 gives 4, which is raised to 16, so
        // the popup sits at the left margin.
        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
        val x = wantedX.coerceIn(margin, maxX)

        arrow?.let {
            val anchorCentreX = anchorBounds.left + anchorBounds.width / 2
            // The pointer aims at the anchor's centre, measured from the popup's left edge and
            // kept arrowInset from either edge. For example, a centre of 200 with x at 150 gives
            // 50. The upper bound is floored so a narrow popup still gets a valid range.
            it.intValue = (anchorCentreX - x).coerceIn(
                arrowInset,
                (popupContentSize.width - arrowInset).coerceAtLeast(arrowInset),
            )
        }
        return IntOffset(x, wantedY)
    }
}
