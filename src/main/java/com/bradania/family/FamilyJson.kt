package com.bradania.family

import java.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * The JSON the family's shared files are read and written with. A file written by a newer app
 * may carry keys this one does not know; they are ignored. Nulls are left out.
 */
internal val familyJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

/** An [Instant] as its ISO-8601 text, e.g. `2024-05-01T12:00:00Z`. */
object InstantText : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("com.bradania.family.Instant", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}
