package com.bradania.latex.ui

/** Buys the Pro Family offer. */
suspend fun buyProFamily(billing: Billing) {
    // Suspends until the purchase call returns, and any failure it throws reaches the caller.
    billing.buy(Offer.PRO_FAMILY)
}
