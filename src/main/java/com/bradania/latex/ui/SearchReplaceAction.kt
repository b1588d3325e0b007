/*
 * Click handler that asks the search model to replace only the single match it was built with.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.ProjectSearch

internal class SearchReplaceAction(
    private val search: SearchModel,
    private val match: ProjectSearch.Match,
) : () -> Unit {
    private fun replaceMatch() {
        search.replace(match)
    }

    override fun invoke() = replaceMatch()
}
