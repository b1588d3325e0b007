package com.bradania.family

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * The library an edition of the family shares: every paper it holds and how its collections
 * group them. One edition writes it, as `latex/library-<edition>.json` in the family folder;
 * the others only read it.
 */
@Serializable
data class Catalogue(
    val edition: String,
    @Serializable(with = InstantText::class)
    val updatedAt: Instant,
    val papers: List<Paper> = emptyList(),
    /** Null when the edition shares no collections. */
    val collections: List<Collection>? = null,
) {
    /** The family-wide ref of one of its papers; null when the paper's ids can't form one. */
    fun ref(paper: Paper): PaperRef? = PaperRef.of(edition, paper.libraryId, paper.id)

    /** A collection of one library: the ids of its own papers, and its parent's id when nested. */
    @Serializable
    data class Collection(
        val library: String,
        val id: String,
        val papers: List<String> = emptyList(),
        val parent: String? = null,
    )

    companion object {
        fun decode(text: String): Catalogue = familyJson.decodeFromString(serializer(), text)
    }
}
