package com.bradania.latex.ui

/** Check the billing state. */
internal suspend fun checkBilling(billing: Billing) {
    // Same call as recheckBilling; kept separate as its own named action.
    billing.check()
}
