package com.bradania.latex.desktop

/** How the fallback vault seals its values. */
interface Sealer {
    fun seal(plain: ByteArray): ByteArray

    /**
     * Must reverse seal; SealedFile treats any exception here as absent.
     */
    fun open(sealed: ByteArray): ByteArray
}
