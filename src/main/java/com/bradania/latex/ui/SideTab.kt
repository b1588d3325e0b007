package com.bradania.latex.ui

import com.bradania.latex.core.Texts

/** Tabs of the side pane. */
enum class SideTab {
    FILES,
    OUTLINE,
    SEARCH;

    /** The tab's label in the current language. */
    fun label(t: Texts): String =
        when (this) {
            FILES -> t.paneFiles
            OUTLINE -> t.paneOutline
            SEARCH -> t.paneSearch
        }
}
