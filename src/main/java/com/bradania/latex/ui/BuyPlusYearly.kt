package com.bradania.latex.ui

/** Buy the yearly Plus plan. */
internal suspend fun buyPlusYearly(billing: Billing) {
    // Only the offer differs from buyPlusMonthly; purchasing goes through billing.buy.
    val offer = Offer.PLUS_YEARLY
    billing.buy(offer)
}
