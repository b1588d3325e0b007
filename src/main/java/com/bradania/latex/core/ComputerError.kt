/*
 * Typed failures for work with the paired computer: five fixed cases are singletons, and Job
 * carries a caller-given code.
 */
package com.bradania.latex.core

sealed class ComputerError(message: String) : Exception(message) {
    data object NotPaired : ComputerError("not paired")
    data object Unreachable : ComputerError("unreachable")
    data object Refused : ComputerError("refused")
    data object WindowClosed : ComputerError("window closed")
    data object CodeRejected : ComputerError("code rejected")
    /**
     * The code doubles as the exception message, so message and code always match.
     */
    class Job(val code: String) : ComputerError(code)
}
