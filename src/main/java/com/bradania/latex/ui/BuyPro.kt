package com.bradania.latex.ui

/** Buys the Pro offer. */
suspend fun buyPro(billing: Billing) {
    // Suspends until the purchase call returns, and any failure it throws reaches the caller.
    billing.buy(Offer.PRO)
}
