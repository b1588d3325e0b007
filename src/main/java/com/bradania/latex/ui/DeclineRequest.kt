package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/** Decline a pending request to join the project. */
suspend fun declineRequest(project: CoeditProject, request: CoeditProject.Request) =
    project.decline(request)
