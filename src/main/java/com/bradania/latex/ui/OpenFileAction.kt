/*
 * Click handler that opens its file in the session, then calls onOpen, in that order.
 */
package com.bradania.latex.ui

internal class OpenFileAction(
    private val session: ProjectSession,
    private val file: String,
    private val onOpen: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        session.open(file)
        onOpen()
    }
}
