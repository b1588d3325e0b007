package com.bradania.latex.ui

import androidx.compose.runtime.DisposableEffectResult

// Stops browsing when the pairing dialog leaves composition.
class BrowsingDisposer(private val browsing: AutoCloseable?) : DisposableEffectResult {
  override fun dispose() {
    // The handle is null when browsing never started, so nothing is closed then.
    browsing?.close()
  }
}
