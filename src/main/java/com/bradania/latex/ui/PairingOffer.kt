package com.bradania.latex.ui

import com.bradania.latex.core.ComputerLink

/** Pair with the offer a scan found. */
suspend fun pairOffer(link: ComputerLink, result: PairingScan) = link.pair((result as PairingScan.Found).offer)
