/*
 * Describes a template: its id, main file and file list, plus optional names, summaries, group and
 * document class.
 */
package com.bradania.latex.core

data class ProjectTemplate(
    val id: String,
    val main: String,
    val files: List<String>,
    val names: Map<String, String> = emptyMap(),
    val summaries: Map<String, String> = emptyMap(),
    val group: String? = null,
    val documentClass: String? = null,
)
