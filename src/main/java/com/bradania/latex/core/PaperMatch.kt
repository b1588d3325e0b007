package com.bradania.latex.core

/**
 * Whether the paper behind a bibliography entry is the paper that was found for it.
 *
 * Identity, in priority order; the first layer both sides can answer decides:
 *  1. Same catalogue record ([ReferenceKeys.ref]).
 *  2. Same DOI.
 *  3. Same title after [foldedTitle], which keeps only letters, marks and numbers, so punctuation
 *     and spacing are not things two records of one paper can disagree on.
 *
 * A comparison that cannot be made is [UNKNOWN]: a missing DOI is not evidence that two records
 * differ.
 */
enum class PaperMatch {
    SAME,
    DIFFERENT,
    UNKNOWN;

    companion object {

        fun of(entry: BibEntry, paper: BradaniaPaper): PaperMatch {
            // A catalogue record on the entry settles the question alone; DOI and title are not
            // consulted, even when they would agree.
            ReferenceKeys.ref(entry)?.let { record ->
                return if (record == paper.ref) SAME else DIFFERENT
            }
            entry.doi?.let { doi ->
                val owns = paper.doi
                // An entry DOI only decides when the paper also has one; otherwise the title gets
                // its turn.
                if (owns != null) return if (doi == owns) SAME else DIFFERENT
            }
            entry.title?.let { title ->
                val ours = foldedTitle(title)
                // A title that folds to nothing, such as pure punctuation, never matches anything
                // and falls through to UNKNOWN.
                if (ours.isNotEmpty()) {
                    // This return leaves of() itself, so a paper with no usable title gives
                    // UNKNOWN rather than DIFFERENT.
                    val theirs = foldedTitle(paper.title).ifEmpty { return UNKNOWN }
                    return if (ours == theirs) SAME else DIFFERENT
                }
            }
            // Neither side has an identity both can be compared on.
            return UNKNOWN
        }

        /** `https://doi.org/10.5555/FOO` and `doi:10.5555/foo` must compare equal. */
        fun normalizedDoi(doi: String): String {
            var value = doi.trimBlank().lowercase()
            for (prefix in doiPrefixes) value = value.removePrefix(prefix)
            return value
        }

        /** Whether a folded title is long enough to identify a paper: 6 characters when any of them
         *  is non-ASCII, 16 otherwise. */
        fun isDistinctive(folded: String): Boolean {
            val characters = characters(folded)
            // A six-letter non-ASCII title passes, while an ASCII one needs sixteen, for example
            // "deep learning" folds to 12 and fails.
            val lettersNeeded = if (folded.any { it.code > 0x7F }) 6 else 16
            return characters >= lettersNeeded
        }

        fun foldedTitle(title: String): String = buildString {
            BradaniaSearch.fold(title).codePoints()
                .filter { Character.getType(it).toByte() in alphanumeric }
                .forEach(::appendCodePoint)
        }

        // Code points, where a combining mark only counts when it comes first.
        private fun characters(s: String): Int {
            var n = 0
            s.codePoints().forEach {
                // A leading mark still counts, so a string made only of marks gives 1, not 0.
                if (!BradaniaSearch.isMark(it) || n == 0) n++
            }
            return n
        }

        private val doiPrefixes = listOf(
            "https://doi.org/",
            "http://doi.org/",
            "https://dx.doi.org/",
            "http://dx.doi.org/",
            "doi:",
        )

        // Letters, marks and numbers, nothing else: "X-Y" vs "X Y" and "Alpha—Beta" vs
        // "Alpha - Beta" are the same title in two bibliographies' clothes.
        private val alphanumeric = setOf<Byte>(
            Character.UPPERCASE_LETTER,
            Character.LOWERCASE_LETTER,
            Character.TITLECASE_LETTER,
            Character.MODIFIER_LETTER,
            Character.OTHER_LETTER,
            Character.NON_SPACING_MARK,
            Character.ENCLOSING_MARK,
            Character.COMBINING_SPACING_MARK,
            Character.DECIMAL_DIGIT_NUMBER,
            Character.LETTER_NUMBER,
            Character.OTHER_NUMBER,
        )
    }
}
