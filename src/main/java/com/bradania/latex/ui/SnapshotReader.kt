package com.bradania.latex.ui

import com.bradania.latex.core.ProjectSnapshot

/** Read the project snapshot for a compile rooted at [stem]. */
internal class SnapshotReader(
    private val session: ProjectSession,
    private val stem: String,
) {
    /**
     * The snapshot is read from the session's project directory, rooted at stem.
     */
    fun read(): ProjectSnapshot = ProjectSnapshot.read(session.project.dir, stem)
}
