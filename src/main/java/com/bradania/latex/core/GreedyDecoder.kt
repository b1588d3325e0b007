package com.bradania.latex.core

/**
 * Decodes a model one chosen token at a time, stopping at the end token, after a fixed budget,
 * or when the output runs away.
 */
object GreedyDecoder {

    /**
     * One decoding: the tokens and whether it stopped because the output ran away.
     */
    data class Outcome(val tokens: List<Int>, val runaway: Boolean)

    /**
     * Feeds each token back into [step] with its position, collecting the tokens until [step]
     * returns [end], `maximum - 1` steps have been taken, or the output runs away.
     */
    inline fun decode(start: Int, end: Int, maximum: Int, step: (Int, Int) -> Int): Outcome {
        var token = start
        val out = mutableListOf<Int>()
        /**
         * Takes at most maximum - 1 steps, so maximum <= 1 yields no tokens.
         */
        for (position in 0 until maximum - 1) {
            token = step(token, position)
            if (token == end) {
                break // the end token is not part of the answer.
            }
            out.add(token)
            // Checked after every token, so decoding stops as soon as the repetition completes.
            if (runaway(out)) {
                return Outcome(out, runaway = true)
            }
        }
        return Outcome(out, runaway = false)
    }

    /**
     * Whether the output ends in a piece of one to eight tokens repeated twelve times in a row.
     */
    fun runaway(ids: List<Int>): Boolean {
        for (period in 1 until 9) {
            val need = 12 * period
            // need only grows with period, so if this period doesn't fit, no longer one will.
            // Period 1 needs 12 tokens, period 8 needs 96.
            if (ids.size < need) return false
            val first = ids.size - need
            // Each of the last need tokens must equal the token at its offset modulo period within
            // the first repeat.
            if ((0 until need).all { ids[first + it] == ids[first + it % period] }) return true
        }
        return false
    }
}
