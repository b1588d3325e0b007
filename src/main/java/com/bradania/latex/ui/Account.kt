package com.bradania.latex.ui

import com.bradania.latex.core.BradaniaApiError
import com.bradania.latex.core.SignInRequired
import com.bradania.latex.core.Texts
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Formats an absolute account timestamp using the user's locale and device time zone */
fun Texts.dateTime(at: Instant): String =
    DateTimeFormatter
        .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale)
        .format(at.atZone(ZoneId.systemDefault()))

/** Maps API and other failures to localized account and checkout copy */
fun Texts.describe(e: Throwable): String = when (e) {
    is BradaniaApiError -> when (e.code) {
        "checkout_unavailable" -> checkoutUnavailable
        "portal_unavailable" -> checkoutUnavailable
        "store_unavailable" -> checkoutUnavailable
        "account_unavailable" -> mailUnavailable
        "mail_unavailable" -> mailUnavailable
        "session_invalid" -> signedOutNotice
        "upgrade_not_eligible" -> familyRefused
        "receipt_not_owned" -> pendingPayment
        "receipt_shared_limit" -> receiptElsewhere
        "code_invalid" -> invalidCode
        "code_unavailable" -> familyCodeLater
        "family_code_unavailable" -> familyCodeUnavailable
        "invalid_request" -> invalidEmail
        "rate_limited" -> rateLimited
        else -> somethingWrong("${e.status} ${e.code}")
    }
    is SignInRequired -> signInToBuyNote
    is IOException -> offline
    else -> somethingWrong(e.message ?: e::class.simpleName ?: "?")
}
