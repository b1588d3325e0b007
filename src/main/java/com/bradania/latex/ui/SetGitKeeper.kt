package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject

/** Turn keeping the project in git on or off. */
fun setGitKeeper(project: CoeditProject, on: Boolean) {
    // A plain call, so unlike the request actions it never suspends.
    project.setGitKeeper(on)
}
