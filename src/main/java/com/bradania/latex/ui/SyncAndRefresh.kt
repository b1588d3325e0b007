package com.bradania.latex.ui

/**
 * Sync billing, then refresh the account summary.
 */
internal suspend fun syncAndRefresh(billing: Billing, account: AccountModel) {
    // Billing syncs first, so the refreshed account summary follows the sync.
    billing.sync(true)
    account.refresh()
}
