package com.bradania.latex.ui

/** Delete the account. */
private suspend fun deleteAccount(account: AccountModel) {
    // Suspends until the account model returns; the caller resumes only afterwards.
    account.deleteAccount()
}
