package com.bradania.latex.ui

/** Check the billing state again. */
internal suspend fun recheckBilling(billing: Billing) {
    // Same call as checkBilling, repeated for a second check attempt.
    billing.check()
}
