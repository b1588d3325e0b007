package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/** Approve a pending request to join the project. */
suspend fun approveRequest(project: CoeditProject, request: CoeditProject.Request) =
    project.approve(request)
