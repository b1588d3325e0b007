/*
 * When invoked, stores id in the shared picked state and replaces any earlier pick.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

internal class ConnectPickAction(
    private val id: Triple<String, String, String>,
    private val picked: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        picked.value = id
    }
}
