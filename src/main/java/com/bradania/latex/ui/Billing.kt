package com.bradania.latex.ui

/** The store layer behind the paywall. */
interface Billing {
    /** Platform word in the trial line. */
    val trialPlatform: String
    val isPlay: Boolean

    suspend fun load()
    /**
     * Prices come as ready text, one per offer; nothing here parses them.
     */
    val prices: Map<Offer, String>
    /** Per-month price of the yearly plan, or null. */
    val yearlyPerMonth: String?
    val loadFailed: Boolean
    suspend fun buy(offer: Offer)
    val waiting: Boolean
    suspend fun sync(all: Boolean)
    suspend fun check()
}
