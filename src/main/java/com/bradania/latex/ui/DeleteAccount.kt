package com.bradania.latex.ui

/** Delete the account. */
internal suspend fun deleteAccount(account: AccountModel) {
    // Suspends until the account model returns; the caller resumes only afterwards.
    account.deleteAccount()
}
