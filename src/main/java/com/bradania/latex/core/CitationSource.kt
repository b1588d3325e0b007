package com.bradania.latex.core

/**
 * A pluggable reference catalogue contributing cite-able entries alongside
 * the built-in catalogue.
 */
interface CitationSource {
    /**
     * A stable identifier for this source.
     */
    val id: String

    /**
     * The citations this source can offer that match [matching], at most
     * [limit] of them as the source interprets it.
     */
    fun citations(matching: String, limit: Int): List<Citation>

    /**
     * Told when one returned [citation] was inserted.
     *
     * Defaults to doing nothing.
     */
    fun picked(citation: Citation) = Unit
}
