package com.bradania.latex.core

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The formula model's tokens: the `vocab.json` of its byte-level BPE tokenizer, which maps each
 * token's text to its id. A token's text spells bytes, one character a byte, so `Ġ` is a space.
 */
class FormulaVocabulary(private val tokens: Map<Int, String>) {

    /**
     * The text of [ids]: special tokens ([TexTeller.special]) and ids the vocabulary lacks are
     * left out, and the bytes the tokens spell are read as UTF-8.
     */
    fun text(ids: List<Int>): String {
        val spelled = ids.filter { it !in TexTeller.special }.mapNotNull(tokens::get).joinToString("")
        val bytes = java.io.ByteArrayOutputStream()
        for (char in spelled) {
            val byte = byteOf[char]
            // A character outside the byte alphabet stands for itself.
            if (byte != null) bytes.write(byte) else bytes.write(char.toString().toByteArray(Charsets.UTF_8))
        }
        return bytes.toByteArray().decodeToString()
    }

    companion object {
        /**
         * Reads a `{"token": id, …}` object. Entries whose id is not a whole number are skipped;
         * text that is not a JSON object throws [IllegalArgumentException].
         */
        fun fromJson(text: String): FormulaVocabulary {
            val root = jsonObjectOf(text) ?: throw IllegalArgumentException("not a vocabulary")
            val tokens = HashMap<Int, String>()
            for ((token, id) in root) {
                (id as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull?.let { tokens[it] = token }
            }
            return FormulaVocabulary(tokens)
        }

        /**
         * The byte-level alphabet: printable Latin-1 bytes stand for themselves, and every other
         * byte is moved up to a character from U+0100 on, in byte order.
         */
        private val byteOf: Map<Char, Int> = buildMap {
            val printable = ('!'.code..'~'.code) + ('¡'.code..'¬'.code) + ('®'.code..'ÿ'.code)
            var moved = 0
            for (byte in 0..255) {
                if (byte in printable) put(byte.toChar(), byte) else put((256 + moved++).toChar(), byte)
            }
        }
    }
}
