/*
 * Signs in, then calls onSignedIn before onDismiss; a failed sign-in throws before either.
 */
package com.bradania.latex.ui

suspend fun confirmSignIn(
    model: AppModel,
    to: String,
    digits: String,
    onSignedIn: () -> Unit,
    onDismiss: () -> Unit,
) {
    model.account.signIn(to, digits)
    onSignedIn()
    onDismiss()
}
