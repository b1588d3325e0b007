/*
 * Adapts Compose key events into a callback given the key and Ctrl state.
 */
package com.bradania.latex.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SourceEditorKeyHandler(private val onKey: (Key, Boolean) -> Boolean) :
    Function1<KeyEvent, Boolean> {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up and other event types return false without calling onKey, so they are reported as
        // not handled.
        return e.type == KeyEventType.KeyDown && onKey(e.key, e.isCtrlPressed)
    }
}
