package com.bradania.latex.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopSpellingTest {

    /** The checker as the platform makes it (from its class loader), over the dictionary the build puts on the class path. */
    private val checker = HunspellChecker { HunspellChecker::class.java.classLoader.getResourceAsStream(it) }

    @Test
    fun `the bundled English dictionary finds misspellings and suggests in the word's case`() = runBlocking {
        assertEquals(setOf("recieve"), checker.misspelled(setOf("receive", "recieve", "don’t"), "en-GB"))
        assertTrue("Receive" in checker.suggestions("Recieve", "en"))
        // Other languages are not checked at all.
        assertEquals(emptySet(), checker.misspelled(setOf("recieve"), "de"))
    }
}
