/*
 * Cleanup result for a disposable effect. On dispose it calls session.keepOpenFile, then
 * bradania.publishSoon(0L), then registers the session with model.bradaniaApps.observe, in that
 * order.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ProjectSessionDisposable(
    private val session: ProjectSession,
    private val bradania: BradaniaModel,
    private val model: AppModel,
) : DisposableEffectResult {
    override fun dispose() {
        session.keepOpenFile()
        bradania.publishSoon(0L)
        model.bradaniaApps.observe(session)
    }
}
