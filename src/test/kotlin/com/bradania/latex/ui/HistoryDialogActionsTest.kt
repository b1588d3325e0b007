/*
 * Drives a session through history. An account is granted a paid entitlement and signed in so the
 * model keeps history, then a sample project is opened in a session. A save, a keep of the open
 * file and a restore each add one version. Versions are written by jobs on the IO scope, so every
 * count is awaited with the fixture's eventually rather than read at once. The scope and the
 * fixture are closed after each test.
 */
package com.bradania.latex.ui

import androidx.compose.ui.text.input.TextFieldValue
import com.bradania.latex.core.FileVersion
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.versions
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** What the History dialog shows and restores, on a project edited in a session. */
class HistoryDialogActionsTest {
    @TempDir lateinit var home: File

    /**
     * Lazy because the TempDir field is filled in only after the test instance is built, so an
     * eager initializer would read an unset home.
     */
    private val fixture by lazy { DialogsFixture(home) }
    /**
     * The SupervisorJob keeps one failing session job from cancelling its siblings; stop cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @AfterEach
    fun stop() {
        scope.cancel()
        fixture.close()
    }

    @Test
    fun `History lists the versions of an edited file and restores one`() = runBlocking<Unit> {
        val model = fixture.model()
        // Without a paid plan no history is kept.
        assertFalse(model.keepsHistory)
        // The test's own entitlement passes the plan check.
        fixture.account.grant("ana@example.org", buildJsonObject {
            putJsonObject("pro") { put("owned", true); put("source", "test") }
        })
        model.account.requestCode("ana@example.org", "en")
        model.account.signIn("ana@example.org", fixture.codeFor("ana@example.org"))
        assertTrue(model.keepsHistory)

        val project = model.createSample()
        val session = ProjectSession(project, model.platform.cacheRoot, scope, model.texts, model.history)
        val file = assertIs<String>(session.selected)
        val original = session.editor.text
        fun versions() = session.versionSources.versions(file)
        // Once history is switched on, the unedited file is expected to be recorded as the first
        // version.
        session.keepsHistory = model.keepsHistory
        fixture.eventually { versions().size == 1 }

        val first = "$original\n% first edit\n"
        session.edit(TextFieldValue(first))
        session.save()
        fixture.eventually { versions().size == 2 }
        val second = "$first% second edit\n"
        session.edit(TextFieldValue(second))
        // keepOpenFile is a second path to a version besides save; each must add exactly one,
        // taking the count from 2 to 3.
        session.keepOpenFile()
        fixture.eventually { versions().size == 3 }

        // Each version opens with its difference from the text now.
        val now = session.text(file).orEmpty()
        // Every version is loaded against the current text and must come back as a diff, kept in a
        // map keyed by version.
        val diffs = versions().associateWith { assertIs<Loaded.Diff>(loadVersion(session, it, now)) }
        // Exactly one version decodes to the first edit, and its origin must be a device save.
        val (version, diff) = diffs.entries.single { ProjectSession.decode(it.value.data) == first }
        assertEquals(HistoryStore.Reason.SAVE, (version.origin as FileVersion.Origin.Device).reason)
        assertTrue(diff.hunks.isNotEmpty())
        // The second edit is the text now, so its diff has no hunks.
        assertTrue(diffs.values.single { ProjectSession.decode(it.data) == second }.hunks.isEmpty())

        // The restore must add a fourth version of reason RESTORE whose restoredFrom equals the
        // restored version's timestamp.
        session.restore(diff.data, file, version)
        // The open file takes the version in the editor and is saved from there.
        assertEquals(first, session.editor.text)
        fixture.eventually { project.dir.resolve(file).readText() == first }
        fixture.eventually { versions().size == 4 }
        val restored = versions().map { it.origin as FileVersion.Origin.Device }.single { it.reason == HistoryStore.Reason.RESTORE }
        assertEquals(version.at, restored.restoredFrom)
    }
}
