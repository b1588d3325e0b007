package com.bradania.latex.ui

/**
 * Where a hint is placed.
 */
enum class HintPlacement {
    /**
     * Reordering these constants changes their ordinal values.
     */
    BELOW_END,

    TOP_INSIDE,
}
