/*
 * Does the same two steps as coeditDialogLeaveAndDetach: leave the coedit project, then attach
 * null to the session within the scope.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

import kotlinx.coroutines.CoroutineScope

internal suspend fun coeditDialogLeaveAndDetachDialog(
    project: CoeditProject,
    session: ProjectSession,
    scope: CoroutineScope,
) {
    project.leave()
    session.attach(null, scope)
}
