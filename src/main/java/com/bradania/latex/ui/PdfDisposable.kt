/*
 * Closes whatever PDF document the shared state holds when the Compose effect is disposed.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class PdfDisposable(
    private val docState: MutableState<PdfDocument?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, so the latest document is closed; an empty state
        // closes nothing.
        docState.value?.close()
    }
}
