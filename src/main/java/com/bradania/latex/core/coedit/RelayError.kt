/*
 * An exception whose message is the status then the code, and which counts as equal to another
 * only when both fields match.
 */
package com.bradania.latex.core.coedit

class RelayError(val status: Int, val code: String) : Exception("$status $code") {
    override fun equals(other: Any?): Boolean = other is RelayError && other.status == status && other.code == code

    override fun hashCode(): Int = status * 31 + code.hashCode()
}
