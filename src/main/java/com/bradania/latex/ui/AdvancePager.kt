package com.bradania.latex.ui

import androidx.compose.foundation.pager.PagerState

/** Advances the pager one page, animated. */
private suspend fun advancePager(pager: PagerState) {
    // Target is currentPage at call time plus one, e.g. page 0 to 1.
    pager.animateScrollToPage(pager.currentPage + 1)
}
