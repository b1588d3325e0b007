package com.bradania.latex.ui

/** Load the billing state. */
internal suspend fun loadBilling(billing: Billing) {
    // Suspends until billing loads, so callers resume only after it returns.
    billing.load()
}
