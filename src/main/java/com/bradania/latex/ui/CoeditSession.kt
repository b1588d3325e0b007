package com.bradania.latex.ui

import com.bradania.latex.core.coedit.CoeditProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Wire a started [project] into the session: local edits are saved before remote changes
 *  are applied, and other devices' file/main changes flow into the index/tree. */
fun ProjectSession.attach(project: CoeditProject?, scope: CoroutineScope) {
    coedit = project
    if (project == null) return
    // Saving first keeps unsaved local edits from being lost when remote changes land.
    project.beforeRemote = {
        save()
    }
    project.changed = { by -> othersChanged(by) }
    // Adopt the project's main when none is configured (the initial scan runs after this).
    if (config.main == null) project.main?.let { m -> updateConfig { it.copy(main = m) } }
    project.connect()
    // Scan failures are dropped, so attach never throws from the scan.
    scope.launch { runCatching { project.scan() } }
}

/** Tell the other devices where the user is. No-op while detached. */
fun ProjectSession.present() {
    coedit?.present(selected, if (selected == null) null else cursorLine)
}

/** Apply a dirty batch from another device to this session. */
private fun ProjectSession.othersChanged(by: Set<String>) {
    val known = allFiles.toSet()
    // A path not yet listed, or no longer a regular file on disk, means files were added or
    // removed, so the file list is reloaded.
    val structural = by.any { it !in known || !project.dir.resolve(it).isFile }

    if (structural) {
        reloadFiles()
        if (config.main == null) coedit?.main?.let(::setMain)
    }
    val open = selected?.takeIf { it in by }
    if (open != null) {
        val text = runCatching { ProjectSession.decode(project.dir.resolve(open).readBytes()) }
            .getOrNull()
        // A failed read leaves the editor text as it is.
        if (text != null) replaceText(text)
    }
    // Rebuild the index before checking that the open file still exists.
    refreshIndex(true)
    // Falls back to the main file, else the first file.
    if (selected != null && selected !in files) open(config.main ?: files.firstOrNull())
}
