/*
 * Renders the search match at a given list index as a MatchRow, wiring an open action through the
 * session and a replace action through the search model.
 */
package com.bradania.latex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.bradania.latex.core.ProjectSearch

/** One row of the project search results list. */
internal class SearchMatchItem(
    private val items: List<ProjectSearch.Match>,
    private val session: ProjectSession,
    private val onJump: () -> Unit,
    private val search: SearchModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Rebuilt only when the session, match or onJump changes.
        val onOpen = remember(session, m, onJump, {SearchJumpAction(session, m, onJump)})
        val onReplace = remember(search, m, {SearchReplaceAction(search, m)})
        MatchRow(m, onOpen, onReplace)
    }
}
