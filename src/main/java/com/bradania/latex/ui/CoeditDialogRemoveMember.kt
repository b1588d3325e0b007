/*
 * Removes the given account from the project; a null project makes the call do nothing.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

internal suspend fun coeditDialogRemoveMember(project: CoeditProject?, account: String) {
    project?.remove(account)
}
