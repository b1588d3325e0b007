/*
 * Requests a sign-in code for the address, passing the locale along.
 */
package com.bradania.latex.ui

suspend fun requestSignInCode(
    model: AppModel,
    to: String,
    locale: String,
) {
    model.account.requestCode(to, locale)
}
