package com.bradania.latex.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.latex.core.ProjectConfig

/** Deletes the server's copies, then marks the server as done. */
internal class ServerCopyReset(
    private val model: AppModel,
    private val done: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        deleteServerCopies(model)
        // Set only if deletion returns normally; an exception leaves done untouched.
        finished = "server"
    }
    private var finished by done
}

/**
 * Drops the copy each library project keeps on the compile servers, under its server ID. A project
 * with no readable config has never been sent. The first delete no server accepted ends the run
 * with its error.
 */
internal suspend fun deleteServerCopies(model: AppModel) {
    val client = model.client()
    for (project in model.projects) {
        val id = ProjectConfig.read(project.dir)?.serverID ?: continue
        client.deleteProject(id)
    }
}
