/*
 * Signs the user out by suspending on the account model's sign-out call.
 */
package com.bradania.latex.ui

/** Sign out. */
internal suspend fun signOutAccount(account: AccountModel) {
    account.signOut()
}
