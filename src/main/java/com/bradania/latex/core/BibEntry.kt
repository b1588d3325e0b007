/*
 * Holds one parsed bibliography entry and derives display author, year and title from its raw
 * fields.
 */
package com.bradania.latex.core

data class BibEntry(
    val key: String,
    val type: String,
    val fields: Map<String, String>,
    val file: String? = null,
    val line: Int = 0
) {
    val authors: String?
        get() = (fields["author"] ?: fields["editor"])?.let { BibTeX.shortAuthors(it) }
    
    val year: String?
        get() = fields["year"]?.let { TeXSource.plain(it) }
            ?: fields["date"]?.let { Regex("""\d{4}""").find(it)?.value }
    
    val title: String?
        get() = fields["title"]?.let { TeXSource.plain(it) }
}
