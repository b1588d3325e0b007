/*
 * Forwards each editor text change, as a TextFieldValue, to the session's edit method.
 */
package com.bradania.latex.ui

import androidx.compose.ui.text.input.TextFieldValue

internal class SourceEditorEditFunction(private val session: ProjectSession) :
    Function1<TextFieldValue, Unit> {
    override fun invoke(value: TextFieldValue) {
        session.edit(value)
    }
}
