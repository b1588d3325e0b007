package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Something another app of the family sent to this one to insert: a citation of a paper, a
 * quotation from it, or a formula. One file each in this app's inbox folder.
 */
@Serializable
data class InboxItem(
    val kind: Kind,
    @Serializable(with = InstantText::class)
    val createdAt: Instant,
    /** The paper it came from. */
    val paper: Paper,
    /** The quoted passage, for [Kind.QUOTE]. */
    val text: String? = null,
    /** The formula's LaTeX, for [Kind.FORMULA]. */
    val latex: String? = null,
    /** The printed page it is on, when known. */
    val pageLabel: String? = null,
) {
    @Serializable
    enum class Kind {
        @SerialName("quote") QUOTE,
        @SerialName("cite") CITE,
        @SerialName("formula") FORMULA,
    }

    companion object {
        fun decode(text: String): InboxItem = familyJson.decodeFromString(serializer(), text)
    }
}
