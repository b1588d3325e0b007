package com.bradania.latex.ui

/** Start the Pro trial for the billing trial platform. */
internal suspend fun startProTrial(account: AccountModel, billing: Billing) {
    // The trial platform comes from billing, not from the account model.
    account.startTrial(billing.trialPlatform)
}
