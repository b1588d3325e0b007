/*
 * Three panes of the UI, each labelled from the given texts.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.Texts

enum class Pane {
    FILES, EDITOR, PDF;

    fun label(t: Texts): String = when (this) {
        FILES -> t.paneFiles
        EDITOR -> t.paneEditor
        PDF -> t.panePdf
    }
}
