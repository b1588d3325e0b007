/*
 * Joins the invited project into the model's library, reloads the model, closes the dialog, and
 * only then hands the joined project to onJoined.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.Project
import com.bradania.latex.core.coedit.CoeditInvite
import com.bradania.latex.core.coedit.CoeditInviteMeta

internal suspend fun coeditJoinAndClose(
    coediting: Coediting,
    invite: CoeditInvite,
    meta: CoeditInviteMeta,
    model: AppModel,
    onDismiss: () -> Unit,
    onJoined: (Project) -> Unit,
) {
    // If join throws, none of the later steps run, so the model is not reloaded and the dialog
    // stays open.
    val p = coediting.join(invite, meta, model.library)
    model.reload()
    onDismiss()
    onJoined(p)
}
