package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One paper as a catalogue of the family describes it: its identity within its library, what
 * citing it takes ([citeKey], [bibtex]) and what the reading app knows about it.
 */
@Serializable
data class Paper(
    val id: String,
    val libraryId: String,
    val title: String = "",
    /** Author names in BibTeX form, e.g. `Smith, John`. */
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val doi: String? = null,
    /** The key the reading app suggests for citing it. */
    val citeKey: String,
    /** Its BibTeX entry as the reading app exports it. */
    val bibtex: String = "",
    /** Where the reading app opens it, e.g. `bradania-zotero://…`. */
    val link: String? = null,
    @Serializable(with = InstantText::class)
    val lastOpened: Instant? = null,
    /** Retractions, corrections and expressions of concern published for it. */
    val notices: List<Notice> = emptyList(),
    /** Passages the reader marked in it. */
    val highlights: List<Highlight> = emptyList(),
) {
    /** A notice published about the paper, with where to read it. */
    @Serializable
    data class Notice(val kind: Kind, val url: String? = null) {
        @Serializable
        enum class Kind {
            @SerialName("retraction") RETRACTION,
            @SerialName("concern") CONCERN,
            @SerialName("correction") CORRECTION,
        }
    }

    /** A marked passage and the page it is on; [pageLabel] is the printed page, when known. */
    @Serializable
    data class Highlight(val text: String, val page: Int, val pageLabel: String? = null)
}
