/*
 * Click handler that moves the session to a match, passing its file, its start and its length as
 * end minus start (start 10, end 15 gives 5), then calls onJump.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.ProjectSearch

internal class SearchJumpAction(
    private val session: ProjectSession,
    private val match: ProjectSearch.Match,
    private val onJump: () -> Unit,
) : () -> Unit {
    private fun jump() {
        session.jumpToOffset(match.file, match.start, match.end - match.start)
        onJump()
    }

    override fun invoke() = jump()
}
