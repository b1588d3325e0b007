/*
 * Requests a code, then records the address and clears the entry; a failed request changes
 * neither.
 */
package com.bradania.latex.ui

import androidx.compose.runtime.MutableState

suspend fun sendSignInCode(
    model: AppModel,
    address: String,
    locale: String,
    sentTo: MutableState<String?>,
    code: MutableState<String>,
) {
    model.account.requestCode(address, locale)
    sentTo.value = address
    code.value = ""
}
