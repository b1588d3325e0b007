package com.bradania.latex.core.ai

import com.bradania.latex.core.FormulaText
import com.bradania.latex.core.FormulaVocabulary
import com.bradania.latex.core.GreedyDecoder
import com.bradania.latex.core.TexTeller
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TexTellerDecodingTest {

    /** Byte-level tokens: `Ġ` is a space, and `Î±` spells the two UTF-8 bytes of α. */
    private val vocabulary = FormulaVocabulary.fromJson(
        """{"<s>":0,"<pad>":1,"</s>":2,"<unk>":3,"<mask>":4,"\\frac":5,"{":6,"a":7,"}":8,"b":9,"Ġ=":10,"Ġ":11,"Î±":12,"odd":"13"}""",
    )

    @Test
    fun `the decoding loop feeds each token back and the vocabulary spells the formula`() {
        val script = listOf(5, 6, 7, 8, 6, 9, 8, 1, 10, 11, 12, 2, 7)
        val fed = mutableListOf<Pair<Int, Int>>()
        val outcome = GreedyDecoder.decode(TexTeller.START, TexTeller.END, TexTeller.MAXIMUM_TOKENS) { token, position ->
            fed += token to position
            script[position]
        }

        // The start token goes in first, then each chosen token; the end token is not kept.
        assertEquals(listOf(2 to 0, 5 to 1, 6 to 2), fed.take(3))
        assertEquals(12, fed.size)
        assertEquals(script.take(11), outcome.tokens)
        assertEquals(false, outcome.runaway)
        val text = vocabulary.text(outcome.tokens)
        assertEquals("\\frac{a}{b} = α", text)
        assertEquals(listOf("\\frac{a}{b} = α"), FormulaText.candidates(listOf(text, " \$\\frac{a}{b} =  α\$ "), limit = 1))
    }

    @Test
    fun `decoding stops at the token budget and on runaway repetition`() {
        val budget = GreedyDecoder.decode(TexTeller.START, TexTeller.END, 5) { _, position -> 5 + position }
        assertEquals(listOf(5, 6, 7, 8), budget.tokens)
        assertEquals(false, budget.runaway)

        // "{a}" over and over is not a formula.
        val runaway = GreedyDecoder.decode(TexTeller.START, TexTeller.END, TexTeller.MAXIMUM_TOKENS) { _, position -> 6 + position % 3 }
        assertTrue(runaway.runaway)
        assertEquals(36, runaway.tokens.size)
        // Unknown ids are left out, like special ones.
        assertEquals("ab", vocabulary.text(listOf(0, 7, 13, 99, 9, 2)))
    }
}
