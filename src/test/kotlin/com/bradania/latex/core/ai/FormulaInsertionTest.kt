package com.bradania.latex.core.ai

import com.bradania.latex.core.FormulaInsertion
import com.bradania.latex.core.Snippet
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FormulaInsertionTest {

    @Test
    fun `a recognised formula is wrapped by where the cursor stands`() {
        val text = "Area \$A = \$ of it.\n   \n% \$ not math\nText"

        // Inside math the bare LaTeX goes in.
        val inside = FormulaInsertion.mode(text, text.indexOf("= ") + 2)
        assertNull(inside)
        assertEquals(Snippet("x^2"), FormulaInsertion.snippet("x^2", inside))

        // On a blank line it gets its own equation; in text it goes inline.
        val blank = FormulaInsertion.mode(text, text.indexOf("   ") + 1)
        assertEquals(FormulaInsertion.Mode.DISPLAY, blank)
        assertEquals("\\begin{equation}\n  x^2\n\\end{equation}", FormulaInsertion.snippet("x^2", blank).text)
        // A dollar in a comment opens no math.
        assertEquals(FormulaInsertion.Mode.INLINE, FormulaInsertion.mode(text, text.length))
        assertEquals("\$x^2\$", FormulaInsertion.snippet("x^2", FormulaInsertion.Mode.INLINE).text)
    }
}
