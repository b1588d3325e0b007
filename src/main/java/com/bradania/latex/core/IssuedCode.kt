package com.bradania.latex.core

import java.time.Instant

/**
 * A short Family editing code, as the server issues it.
 */
public data class IssuedCode(
    /** The code as the server sent it. */
    val code: String,
    /** When the code lapses, if the server gave one. */
    val expiresAt: Instant?,
    /** The edition the code is bound to, if the server gave one. */
    val edition: String?,
) {
    /** The code in the form shown to a user. */
    public val display: String get() = FamilyCode.display(code)
}
