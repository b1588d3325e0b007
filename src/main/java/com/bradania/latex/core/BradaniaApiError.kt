package com.bradania.latex.core

/** The Bradania API rejected a request: the HTTP [status] and the machine-readable [code],
 *  which together make up the message. */
class BradaniaApiError(
    val status: Int,
    val code: String,
    val retryAfter: Int? = null,
    /** The machine-readable reason sent along with the error, if any. Branch on this,
     *  never on the English [Exception.message]. */
    val reason: String? = null,
) : Exception("$status $code") {
    /** True exactly for a 401 `session_invalid`, i.e. the session is over. Every other
     *  error leaves this false. */
    val sessionEnded: Boolean get() = status == 401 && code == "session_invalid"
}
