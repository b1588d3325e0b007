package com.bradania.latex.core

/**
 * One entry of a file's own timeline.
 */
data class FileVersion(
    /** The file's path. */
    val file: String,
    /** When this version was captured. */
    val at: Long,
    val origin: Origin,
    /** The stored content's own id. */
    val contentID: String,
) {
    /**
     * Sealed, so a when over the origin lists every case here and needs no else branch.
     */
    sealed interface Origin {
        /** Saved on the device. */
        data class Device(val reason: HistoryStore.Reason,
                          /** The version restored, for a restore point. */
                          val restoredFrom: Long?) : Origin
    }
}
