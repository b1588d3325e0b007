package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the usage figure on the IO dispatcher and stores it in the dialog's state.
private suspend fun loadUsage(
    model: AppModel,
    usage: MutableState<Long>,
) {
    // State is written after withContext returns, on the caller's dispatcher rather than IO.
    usage.value = withContext(Dispatchers.IO) { model.historyUsage() }
}
