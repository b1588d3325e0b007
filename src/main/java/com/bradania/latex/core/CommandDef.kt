package com.bradania.latex.core

/** A LaTeX command definition and the file it comes from. */
data class CommandDef(
    val name: String,
    val arguments: Int,
    val file: String,
    val definition: String?,
    /** Whether the first argument has an optional default. */
    val optionalDefault: Boolean = false,
)
