/*
 * Leaves the coedit project first, then detaches the session by attaching null within the given
 * scope.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

import kotlinx.coroutines.CoroutineScope

internal suspend fun coeditDialogLeaveAndDetach(
    project: CoeditProject,
    session: ProjectSession,
    scope: CoroutineScope,
) {
    project.leave()
    session.attach(null, scope)
}
