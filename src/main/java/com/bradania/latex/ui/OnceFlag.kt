/*
 * Keeps a one-way boolean in Prefs, mirrored as Compose state so readers recompose when it becomes
 * true.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class OnceFlag(private val prefs: Prefs, private val key: String) {
    var isSet by mutableStateOf(prefs.bool(key, false))
        private set
    fun set() {
        // Once set, skips rewriting prefs.
        if (isSet) return
        isSet = true
        prefs.putBool(key, true)
    }
}
