package com.bradania.family

import java.time.Instant
import kotlinx.serialization.Serializable

/** The [InboxItem] kinds an app takes, as it tells the rest of the family, and since when. */
@Serializable
data class InboxAccepts(
    @Serializable(with = InstantText::class)
    val updatedAt: Instant,
    val kinds: List<InboxItem.Kind>,
) {
    fun encode(): String = familyJson.encodeToString(serializer(), this)

    companion object {
        fun of(now: Instant, kinds: List<InboxItem.Kind>): InboxAccepts = InboxAccepts(now, kinds)

        fun decode(text: String): InboxAccepts = familyJson.decodeFromString(serializer(), text)
    }
}
