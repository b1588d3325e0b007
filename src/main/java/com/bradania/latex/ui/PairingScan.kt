package com.bradania.latex.ui

import com.bradania.latex.core.ComputerOffer

/**
 * Outcome of scanning for a pairing code.
 */
sealed interface PairingScan {
    /** A pairing code of ours, with the computer's offer. */
    class Found(val offer: ComputerOffer) : PairingScan

    /** A code was read, but it isn't one of ours. */
    data object NotOurs : PairingScan

    /** The scan was cancelled. */
    data object Cancelled : PairingScan

    /** Scanning is not available. */
    data object Unavailable : PairingScan
}
