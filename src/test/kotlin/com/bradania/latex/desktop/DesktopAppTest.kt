/*
 * Runs the desktop model end to end without a window. It starts a compile server and an account
 * server on loopback, signs in by emailed code, opens the demo project, edits it, compiles it and
 * waits for a non-empty PDF. Both servers are built with one CompileTokens signer. The account
 * server is told the compile server's URL, so the model reaches compilation only through the
 * account API.
 */
package com.bradania.latex.desktop

import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.CompileResult
import com.bradania.latex.stubs.AccountApi
import com.bradania.latex.stubs.CompileService
import com.bradania.latex.stubs.CompileTokens
import com.bradania.latex.ui.AppModel
import com.bradania.latex.ui.ProjectSession
import java.io.File
import java.net.URI
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/**
 * The program's own classes as desktop/Main joins them, without a window: the model on the
 * desktop platform, whose home (`user.home`) and server (`BRADANIA_LATEX_API`, a free loopback
 * port) the build sets for the tests, with the stand-ins answering there.
 */
class DesktopAppTest {

    @Test
    fun `the desktop program opens, edits and compiles a project`() {
        val api = URI(assertNotNull(System.getenv("BRADANIA_LATEX_API")))
        val home = File(System.getProperty("user.home"))
        val tokens = CompileTokens()
        val compile = CompileService(File(home, "served"), tokens).start()
        // Started on the port from the environment, so that platform.apiBase, checked below,
        // points at it.
        val account = AccountApi(listOf(compile.url), tokens).start(api.port)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            Door.configureHttpServer()
            val platform = DesktopPlatform()
            assertEquals(account.url, platform.apiBase)
            val model = AppModel(platform, checkUpdates = false)
            runBlocking {
                model.account.requestCode("ada@example.org", "en")
                model.account.signIn("ada@example.org", assertNotNull(account.codeFor("ada@example.org")))
            }
            val project = model.demoProject()
            // The demo project must be created inside the platform's projects root.
            assertTrue(project.dir.startsWith(platform.projectsRoot))
            val session = ProjectSession(project, platform.cacheRoot, scope, model.texts, model.history)
            session.edit(TextFieldValue(session.editor.text.replace("\\end{document}", "One more line.\n\\end{document}")))
            session.compile(model.client(), model.settings.keepWorkingCopy)
            // Polls every 50 ms for up to two minutes until the compile has finished and left a
            // result. On timeout the loop just stops, and the assertion below fails with
            // session.message.
            val until = System.currentTimeMillis() + 120_000
            while (session.compiling || session.result == null) {
                if (System.currentTimeMillis() > until) break
                Thread.sleep(50)
            }
            assertEquals(CompileResult.Status.SUCCESS, assertNotNull(session.result, session.message).status)
            assertTrue(assertNotNull(session.pdfFile).length() > 0)
        } finally {
            // Cancelling the scope and stopping both servers in finally keeps a failed run from
            // leaving coroutines or ports behind.
            scope.cancel()
            account.stop()
            compile.stop()
        }
    }
}
