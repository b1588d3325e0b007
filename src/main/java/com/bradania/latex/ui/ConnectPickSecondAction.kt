/*
 * When invoked, writes id into the given picked state and overwrites whatever it held, null
 * included.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

internal class ConnectPickSecondAction(
    private val id: Triple<String, String, String>,
    private val picked: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        picked.value = id
    }
}
