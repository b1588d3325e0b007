package com.bradania.latex.ui

/** Buy the monthly Plus plan. */
internal suspend fun buyPlusMonthly(billing: Billing) {
    // Only the offer differs from buyPlusYearly; purchasing goes through billing.buy.
    val offer = Offer.PLUS_MONTHLY
    billing.buy(offer)
}
