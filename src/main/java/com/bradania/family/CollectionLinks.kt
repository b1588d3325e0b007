package com.bradania.family

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The collections an app has tied its documents to, written back to the family folder (this
 * app's is `latex/links-latex.json`) so the edition holding them can tell they are in use.
 */
@Serializable
data class CollectionLinks(
    @Serializable(with = InstantText::class)
    val updatedAt: Instant,
    val collections: List<Link>,
) {
    /** One collection, and whether its subcollections' papers are taken in too. */
    @Serializable
    data class Link(
        val edition: String,
        val library: String,
        val collection: String,
        val subcollections: Boolean,
    )

    fun encode(): String = familyJson.encodeToString(serializer(), this)

    companion object {
        fun decode(text: String): CollectionLinks = familyJson.decodeFromString(serializer(), text)
    }
}
