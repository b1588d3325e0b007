/*
 * On narrow layouts, switches to the editor pane when session.editorJump is non-null; wide layouts
 * are left unchanged.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

internal fun openEditorPaneWhenNarrow(
    wide: Boolean,
    session: ProjectSession,
    paneState: MutableState<Pane>,
) {
    if (!wide && session.editorJump != null) {
        paneState.value = Pane.EDITOR
    }
}
