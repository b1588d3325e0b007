package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/** Copy a project's invite link to the clipboard. */
suspend fun copyInviteLink(model: AppModel, project: CoeditProject) =
    model.platform.copyText(project.invite().link)
