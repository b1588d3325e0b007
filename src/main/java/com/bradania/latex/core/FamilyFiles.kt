package com.bradania.latex.core

/**
 * Where the household's files actually live: a shared sync folder, read and written as text.
 *
 * Every call can fail and every file can be partial, absent, or mid-download; a sync folder is
 * eventually consistent rather than a filesystem we control.
 */
interface FamilyFiles {
    /** Every catalogue in the family directory, with a change stamp each. */
    fun catalogues(): List<CatalogueFile>

    /** The named file's text, or null when it cannot be read. */
    fun read(name: String): String?

    /** Writes text to the named file. */
    fun write(name: String, text: String?)

    /** The requests waiting in this device's own inbox. */
    fun inbox(): List<InboxEntry>

    /** Forget something once it has been answered. */
    fun consume(entry: InboxEntry)
}
