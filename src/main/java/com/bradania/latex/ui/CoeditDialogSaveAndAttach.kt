/*
 * Saves the session, starts coediting on its project, then attaches the returned coedit to the
 * session within the scope.
 */
package com.bradania.latex.ui

import kotlinx.coroutines.CoroutineScope

internal suspend fun coeditDialogSaveAndAttach(
    session: ProjectSession,
    coediting: Coediting,
    scope: CoroutineScope,
) {
    session.save()
    val coedit = coediting.start(session.project)
    session.attach(coedit, scope)
}
