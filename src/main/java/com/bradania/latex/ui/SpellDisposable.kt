/*
 * Stops the spell model, if present, when its DisposableEffect is disposed.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SpellDisposable(private val spell: SpellModel?) : DisposableEffectResult {
    override fun dispose() {
        spell?.stop()
    }
}
