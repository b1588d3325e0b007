package com.bradania.latex.core

/**
 * [ProjectIndex] is an immutable snapshot of a project's indexed metadata.
 */
class ProjectIndex(
    val files: List<String> = emptyList(),
    val labels: List<Label> = emptyList(),
    val bibliography: List<BibEntry> = emptyList(),
    val bibEntries: List<BibEntry> = bibliography,
    val commands: List<CommandDef> = emptyList(),
    val environments: List<String> = emptyList(),
    val outline: List<OutlineItem> = emptyList(),
    val citations: List<String> = emptyList(),
) {
    companion object {
        /**
         * Shared instance with every list empty, so its mathDefinitions is "".
         */
        val EMPTY = ProjectIndex()
    }

    /** All distinct command definitions concatenated, computed on first use. */
    val mathDefinitions: String by lazy {
        // Null definitions are skipped and repeats keep their first position, with no separator.
        // ["\\a", null, "\\b", "\\a"] gives "\\a\\b".
        commands.mapNotNull { it.definition }.distinct().joinToString("")
    }
}
