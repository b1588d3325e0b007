package com.bradania.latex.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.bradania.latex.ui.AppModel
import com.bradania.latex.ui.LatexApp
import com.bradania.latex.ui.Platform

/**
 * Opens the app window. When both `BRADANIA_LATEX_DEV_SERVER` and
 * `BRADANIA_LATEX_DEV_TOKEN` are set, they are handed to the model as a pair.
 * `BRADANIA_LATEX_DEMO=1` opens the demo project.
 */
fun main() {
    // This runs before anything else, so the model and window below are created after it.
    Door.configureHttpServer()

    val devServer = System.getenv("BRADANIA_LATEX_DEV_SERVER")
    val devToken = System.getenv("BRADANIA_LATEX_DEV_TOKEN")
    // A server without a token, a token without a server, or a blank value leaves dev null.
    val dev = if (!devServer.isNullOrBlank() && !devToken.isNullOrBlank())
        devServer to devToken else null
    val demo = System.getenv("BRADANIA_LATEX_DEMO") == "1"

    val platform = DesktopPlatform()
    // In demo mode the model is built with checkUpdates set to false.
    val model = AppModel(platform = platform, devOverride = dev, checkUpdates = !demo)
    // The demo project is built once, before the window opens, and is only made when
    // BRADANIA_LATEX_DEMO is exactly "1".
    val demoProject = if (demo) model.demoProject() else null

    application {
        val windowState = rememberWindowState(width = 1320.dp, height = 860.dp)
        Window(onCloseRequest = { quit(model, this) }, state = windowState, title = "Bradania for LaTeX") {
            // The window's close button and the app's own quit both go through quit, so the host
            // is stopped either way.
            LatexApp(model = model, startWith = demoProject, compileOnOpen = demo, onQuit = { quit(model, this@application) })
        }
    }
}

/** Closing the window leaves nothing running behind it: the host is stopped too. */
private fun quit(model: AppModel, application: ApplicationScope) {
    // computerHost may be null, and then there is nothing to stop before exiting.
    model.computerHost?.stop()
    application.exitApplication()
}
