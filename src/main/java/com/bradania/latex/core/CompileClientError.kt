/*
 * Defines caller-facing errors as exceptions: two fixed cases with set messages, and a refusal
 * whose message joins its status and code.
 */
package com.bradania.latex.core

/**
 * Errors carried back to the caller.
 */
sealed class CompileClientError(message: String) : Exception(message) {
    data object NoServerReachable : CompileClientError("no server reachable")
    data object InvalidResponse : CompileClientError("invalid response")
    /**
     * Message joins status and code with a space, so status 429 with code "busy" gives "429 busy";
     * upgrade and retryAfter may be null.
     */
    data class Refused(
        val status: Int,
        val code: String,
        val detail: String,
        val upgrade: String?,
        val retryAfter: Int?,
    ) : CompileClientError("$status $code")
}
