package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** Deletes the server's copies, then marks the server as done. */
internal class ServerCopyReset(
    private val model: AppModel,
    private val done: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        deleteServerCopies(model)
        // Set only if deletion returns normally; an exception leaves done untouched.
        setDone("server")
    }
    private var setDone by done
}
