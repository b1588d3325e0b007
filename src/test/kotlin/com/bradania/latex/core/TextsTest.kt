package com.bradania.latex.core

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Texts read from the shipped English table and, for Russian, from a small table under test resources. */
class TextsTest {

    @Test
    fun `a language without a table reads English`() {
        val german = Texts.of(AppLanguage.DE)
        assertEquals("Cancel", german.cancel)
        assertFalse(german.hasOwn("cancel"))
        // Formatters and the error guide fall back the same way.
        assertEquals("Line 7", german.lineN(7))
        val explained = ErrorGuide.explain("! LaTeX Error: Option clash for package hyperref.", AppLanguage.DE)
        assertEquals("option_clash", explained?.key)
        assertEquals("The package hyperref is loaded twice with different options.", explained?.what)
        // A key found in no table reads as the key itself.
        assertEquals("noSuchKey", german.string("noSuchKey"))
        // Russian has a table of its own that lacks this key.
        assertEquals("Cancel", Texts.of(AppLanguage.RU).cancel)
    }

    @Test
    fun `a plural key picks its form by count`() {
        assertEquals("1 error", Texts.EN.errorsN(1))
        assertEquals("0 errors", Texts.EN.errorsN(0))
        assertEquals("3 errors", Texts.EN.errorsN(3))

        val russian = Texts.of(AppLanguage.RU)
        assertEquals("1 ошибка", russian.errorsN(1))
        assertEquals("3 ошибки", russian.errorsN(3))
        assertEquals("5 ошибок", russian.errorsN(5))
        assertEquals("12 ошибок", russian.errorsN(12))
        assertEquals("21 ошибка", russian.errorsN(21))
    }

    @Test
    fun `a formatter fills its arguments in order`() {
        assertEquals(
            "“Deep nets”, cited in Thesis, has been retracted.",
            Texts.EN.refsAlertRetracted(Texts.EN.quotedTitle("Deep nets")!!, "Thesis"),
        )
        assertEquals("Synced: 2 sent, 5 received.", Texts.EN.gitSynced("2", "5"))
        assertEquals("If a firewall is on, open TCP port 8080.", Texts.EN.hostFirewallLinux(8080))
        assertEquals("The repository and this project have both changed (4 there, 1 here). Merge them first.",
            Texts.EN.sources.syncConflict(4, 1))
    }

    @Test
    fun `forLanguages takes the app language from the preference list`() {
        val texts = Texts.forLanguages(listOf("xx-YY", "pt_BR", "en-US"))
        assertEquals(AppLanguage.PT_BR, texts.language)
        assertEquals(Locale.forLanguageTag("pt-BR-u-nu-latn"), texts.locale)
        assertEquals(AppLanguage.ZH_HANT, Texts.forLanguages(listOf("zh-TW")).language)
        assertEquals(AppLanguage.EN, Texts.forLanguages(emptyList()).language)
    }
}
