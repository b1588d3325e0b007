package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Where a paper lives across the family: the edition whose catalogue holds it, the library
 * within that catalogue and the paper's id there.
 *
 * Written as one string, `<edition>:<library>:<id>`. The edition and library can't contain a
 * `:`; the id is everything after the second one, so it may.
 */
@Serializable(with = PaperRef.Serializer::class)
class PaperRef private constructor(
    val edition: String,
    val library: String,
    val id: String,
) {
    override fun toString(): String = "$edition:$library:$id"

    override fun equals(other: Any?): Boolean =
        other is PaperRef && other.edition == edition && other.library == library && other.id == id

    override fun hashCode(): Int = toString().hashCode()

    companion object {
        /** The ref, or null when a part is empty or the edition or library holds a `:`. */
        fun of(edition: String, library: String, id: String): PaperRef? {
            if (edition.isEmpty() || library.isEmpty() || id.isEmpty()) return null
            if (':' in edition || ':' in library) return null
            return PaperRef(edition, library, id)
        }

        /** Reads the [toString] form back; null when it has fewer than three parts. */
        fun parse(s: String): PaperRef? {
            val parts = s.split(':', limit = 3)
            if (parts.size != 3) return null
            return of(parts[0], parts[1], parts[2])
        }
    }

    /** The JSON form is the [toString] string. */
    object Serializer : KSerializer<PaperRef> {
        override val descriptor = PrimitiveSerialDescriptor("com.bradania.family.PaperRef", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: PaperRef) = encoder.encodeString(value.toString())

        override fun deserialize(decoder: Decoder): PaperRef {
            val s = decoder.decodeString()
            return parse(s) ?: throw IllegalArgumentException("not a paper ref: $s")
        }
    }
}
