package com.bradania.latex.ui

/** Load the billing state. */
private suspend fun loadBilling(billing: Billing) {
    // Suspends until billing loads, so callers resume only after it returns.
    billing.load()
}
