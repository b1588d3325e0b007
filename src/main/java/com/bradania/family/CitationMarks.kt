package com.bradania.family

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Which papers an app's documents cite, written back to the family folder (this app's is
 * `latex/cited-latex.json`) so the editions holding the papers can mark them as cited.
 */
@Serializable
data class CitationMarks(
    @Serializable(with = InstantText::class)
    val updatedAt: Instant,
    val projects: List<Project>,
    val papers: List<Mark>,
) {
    /** A citing document. */
    @Serializable
    data class Project(
        val id: String,
        val name: String,
        @Serializable(with = InstantText::class)
        val lastEdited: Instant,
    )

    /** A cited paper: the key it is cited by, the [Project] ids citing it and since when. */
    @Serializable
    data class Mark(
        val ref: PaperRef,
        val key: String,
        val projects: List<String>,
        @Serializable(with = InstantText::class)
        val firstCited: Instant,
    )

    fun encode(): String = familyJson.encodeToString(serializer(), this)

    companion object {
        fun decode(text: String): CitationMarks = familyJson.decodeFromString(serializer(), text)
    }
}
