package com.bradania.latex.core

/**
 * Sealed, so a when over these errors can cover every case.
 */
sealed class HistoryError(message: String) : Exception(message) {
    /** A history written by some future version cannot be read. */
    class LaterFormat : HistoryError("the version history was written by a later version of the app")

    /** The stored bytes do not produce what the address says they should. */
    class Damaged : HistoryError("the stored contents are not what their name says")
}
