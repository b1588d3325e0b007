/*
 * Tests the Settings dialog's actions against models that a DialogsFixture makes over a temporary
 * home folder. Each action is built over the model or settings it changes and then called with the
 * new value. That a change is kept is checked by asking the fixture for a second model, which must
 * read the same preferences back. Other tests clear the compile cache and the server copies, and
 * switch off family notices. The fixture is made on first use and closed after each test.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.mutableStateOf
import com.bradania.latex.core.AppLanguage
import com.bradania.latex.core.Appearance
import com.bradania.latex.core.BibOrigin
import com.bradania.latex.core.EditorPreferences
import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.PageColor
import com.bradania.latex.core.ProjectConfig
import com.bradania.latex.core.ReferenceHabits
import com.bradania.latex.core.SignInRequired
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The Settings dialog's actions, through the models they change. */
class SettingsDialogActionsTest {
    @TempDir lateinit var home: File

    /**
     * Lazy, so the fixture is built only once JUnit has set home; a plain initializer would read
     * home before that.
     */
    private val fixture by lazy { DialogsFixture(home) }

    @AfterEach
    fun stop() = fixture.close()

    @Test
    fun `settings changed in Settings are kept in the preferences and read back by the next model`() {
        val model = fixture.model()
        val settings = model.settings
        AppearanceChange(settings)(Appearance.DARK)
        PageColorChange(settings)(PageColor.SEPIA)
        DarkPdfPagesToggle(settings)(true)
        CompletionToggle(settings)(false)
        LineNumbersToggle(settings)(true)
        SpellCheckToggle(settings)(false)
        MathPreviewToggle(settings)(false)
        // A size past the largest is kept as the largest.
        settings.changeEditorFontSize(40)
        KeepWorkingCopyToggle(settings)(false)
        // This switch lives on model.bradania, not on settings, and is read back as
        // again.bradania.marksOn.
        ChangeMarksHandler(model.bradania)(false)
        // Typed addresses are kept without the blanks around them.
        DevServerChange(settings)(" http://localhost:8781 ")
        // Only the trailing blank goes; "secret" is read back.
        DevTokenChange(settings)("secret ")
        coeditSettingsDevCoeditRef(settings)("http://localhost:8790")
        coeditSettingsDevCoeditEmailRef(settings)(" ana@example.org")
        // The history settings' page: 2048 MB is past what an Int holds in bytes.
        settings.changeKeepsHistory(false)
        settings.changeHistoryDays(7)
        // 2048 shl 20 is 2147483648 bytes, one more than Int.MAX_VALUE, so the expected limit is
        // built from the Long 2048L.
        settings.changeHistoryMegabytes(2048)
        LanguageChange(model)(AppLanguage.DE)
        assertEquals(AppLanguage.DE, model.language)
        // The pick reaches both the model and its texts at once.
        assertEquals(AppLanguage.DE, model.texts.language)

        // A new model from the same fixture, which must find every change above in the stored
        // preferences.
        val again = fixture.model()
        with(again.settings) {
            assertEquals(Appearance.DARK, appearance)
            assertEquals(PageColor.SEPIA, pageColor)
            assertTrue(darkPdfPages)
            assertFalse(completion)
            assertTrue(lineNumbers)
            assertFalse(spellCheck)
            assertFalse(mathPreview)
            assertEquals(EditorPreferences.fontSizes.last, editorFontSize)
            assertFalse(keepWorkingCopy)
            assertEquals("http://localhost:8781", devServer)
            assertEquals("secret", devToken)
            assertEquals("http://localhost:8790", devCoedit)
            assertEquals("ana@example.org", devCoeditEmail)
            assertFalse(keepsHistory)
            assertEquals(HistoryStore.Limits(7, 2048L shl 20), historyLimits)
        }
        assertFalse(again.bradania.marksOn)
        assertEquals(AppLanguage.DE, again.texts.language)
        // No pick follows the system's languages again.
        LanguageChange(again)(null)
        assertNull(again.language)
        // Clearing the pick is stored as well: a fresh model's texts are no longer German but
        // English.
        assertEquals(AppLanguage.EN, fixture.model().texts.language)
    }

    @Test
    fun `clearing the compile cache leaves what could not be deleted, and the server copies go only when signed in`() = runBlocking<Unit> {
        val model = fixture.model()
        val cache = File(model.platform.cacheRoot, "compile")
        File(cache, "p1/output.pdf").apply { parentFile.mkdirs(); writeBytes(ByteArray(300)) }
        File(cache, "p2/output.synctex.gz").apply { parentFile.mkdirs(); writeBytes(ByteArray(200)) }
        // 300 plus 200 bytes in two project folders make 500.
        assertEquals(500L, CacheBytesTask(cache)(this))
        val cacheBytes = mutableStateOf(500L)
        val busy = mutableStateOf<String?>("cache")
        val done = mutableStateOf<String?>(null)
        // busy starts as "cache", as though the clearing were under way; afterwards busy is null,
        // done names "cache" and the byte count is 0.
        ClearCacheAction(cache, cacheBytes, busy, done)(this)
        assertFalse(cache.exists())
        assertEquals(0L, cacheBytes.value)
        assertNull(busy.value)
        assertEquals("cache", done.value)

        // The copies on the server are the library's projects under their server IDs.
        val project = model.createSample()
        model.reload()
        // The sample's config holds the serverID that names its copy on the server.
        val serverId = ProjectConfig.read(project.dir)!!.serverID
        val server = ServerCopyReset(model, done)
        done.value = null
        // Not yet signed in: SignInRequired is thrown and done stays null.
        assertFailsWith<SignInRequired> { server() }
        assertNull(done.value)

        model.account.requestCode("ana@example.org", "en")
        model.account.signIn("ana@example.org", fixture.codeFor("ana@example.org"))
        // The server copy sits at served/userId/serverId; a file is written into it so there is
        // something to remove.
        val copy = File(File(fixture.served, model.account.session!!.userId), serverId)
        File(copy, "src/main.tex").apply { parentFile.mkdirs(); writeText("x") }
        server()
        assertFalse(copy.exists())
        assertEquals("server", done.value)
    }

    @Test
    fun `the family notices turned off in Settings are no longer offered to the library, also after a restart`() = runBlocking<Unit> {
        // Installed a month ago and citing five keys that no source knows: a notice is due.
        fixture.platform.prefs.putString("family.installedAt", Instant.now().minus(Duration.ofDays(30)).toString())
        val model = AppModel(fixture.platform)
        model.onboarding.introDone()
        val apps = model.bradaniaApps
        apps.record.observe("p", ReferenceHabits(false, 0, 3, BibOrigin.NONE))
        // The same project is observed again, now with 5 in place of 0.
        apps.record.observe("p", ReferenceHabits(false, 5, 3, BibOrigin.NONE))
        apps.refreshInstalled()
        assertNotNull(apps.notice(model.onboarding.introVisible, model.bradania.bradaniaPro))

        apps.noticesEnabled = false
        assertNull(apps.notice(model.onboarding.introVisible, model.bradania.bradaniaPro))
        // A new AppModel over the same platform reads notices as off, so the switch is stored and
        // survives a restart.
        assertFalse(AppModel(fixture.platform).bradaniaApps.noticesEnabled)
    }
}
