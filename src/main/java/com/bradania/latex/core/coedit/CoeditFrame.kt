/*
 * Packs several per-document binary payloads into one byte message and parses such messages back.
 * encoded writes a version byte, then for each entry a kind byte, the doc bytes, a four-byte
 * big-endian length and the payload. decode walks the buffer from offset 1, reading one 21-byte
 * header and its payload per step, and throws CoeditCryptoError on any malformed input. Entry
 * compares by array contents, so frames holding equal bytes are equal, and byDoc gives a byte-wise
 * order over doc ids.
 */
package com.bradania.latex.core.coedit

import java.io.ByteArrayOutputStream

/**
 * One message carrying N per-document payloads, each tagged with its
 * 16-byte doc id.
 *
 * Layout: `[01]` then repeated `[01][16 bytes doc][u32 be length][snap]`.
 */
public data class CoeditFrame(
    public val entries: List<Entry>,
) {

    public class Entry(
        public val doc: ByteArray,
        public val data: ByteArray,
    ) {
        /**
         * Compares array contents rather than references, which lets the data class equality of
         * CoeditFrame work on entry bytes.
         */
        override fun equals(other: Any?): Boolean =
            other is Entry && doc.contentEquals(other.doc) && data.contentEquals(other.data)

        override fun hashCode(): Int = 31 * doc.contentHashCode() + data.contentHashCode()

        /**
         * The sign comes from the first differing byte; when one doc is a prefix of the other, the
         * shorter sorts first, so [01] comes before [01 00].
         */
        internal companion object {
            /** Lexicographic doc order, comparing bytes as unsigned. */
            val byDoc: Comparator<Entry> = Comparator { a, b ->
                a.doc.indices.firstOrNull { i -> i >= b.doc.size || a.doc[i] != b.doc[i] }
                    ?.let { i ->
                        if (i >= b.doc.size) 1
                        else (a.doc[i].toInt() and 0xFF) - (b.doc[i].toInt() and 0xFF)
                    } ?: (a.doc.size - b.doc.size)
            }
        }
    }

    public fun encoded(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(VERSION)
        entries.forEach { entry ->
            out.write(AUTOMERGE)
            out.write(entry.doc)
            // The length is written most significant byte first, so a 300-byte payload gives 00 00
            // 01 2C.
            val count = entry.data.size
            out.write(
                byteArrayOf(
                    (count ushr 24).toByte(),
                    (count ushr 16).toByte(),
                    (count ushr 8).toByte(),
                    count.toByte(),
                ),
            )
            out.write(entry.data)
        }
        return out.toByteArray()
    }

    public companion object {
        private const val VERSION = 1
        private const val AUTOMERGE = 1

        public fun decode(data: ByteArray): CoeditFrame {
            // An empty buffer or a first byte other than 1 is rejected, while a buffer of just
            // [01] decodes to a frame with no entries.
            if (data.firstOrNull() != VERSION.toByte()) throw CoeditCryptoError()
            val entries = mutableListOf<Entry>()
            var offset = 1
            while (offset < data.size) {
                val remaining = data.size - offset
                // Each entry needs at least a 21-byte header: one kind byte, 16 doc bytes and four
                // length bytes.
                if (remaining < 21 || data[offset] != AUTOMERGE.toByte()) {
                    throw CoeditCryptoError()
                }
                val doc = data.copyOfRange(offset + 1, offset + 17)
                // Big-endian u32, read unsigned into a Long so a >2 GiB length
                // fails the bounds check instead of overflowing to negative.
                var length = 0L
                for (i in offset + 17 until offset + 21) {
                    length = (length shl 8) or (data[i].toLong() and 0xFF)
                }
                offset += 21
                // A length larger than the bytes left, such as 256 with only 10 bytes remaining,
                // rejects the whole frame instead of returning the entries read so far.
                if (data.size - offset < length) throw CoeditCryptoError()
                entries += Entry(doc, data.copyOfRange(offset, offset + length.toInt()))
                offset += length.toInt()
            }
            return CoeditFrame(entries)
        }
    }
}
