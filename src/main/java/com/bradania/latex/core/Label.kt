/*
 * Holds a label's name, file, line, optional outline kind and context.
 */
package com.bradania.latex.core

data class Label(
    val name: String,
    val file: String,
    val line: Int,
    val kind: OutlineItem.Kind?,
    val context: String?,
)
