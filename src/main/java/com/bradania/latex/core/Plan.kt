package com.bradania.latex.core

/** The account tiers, each with the name it is sent under. */
enum class Plan(val wire: String) {

    FREE("free"),

    /** Sent under the same name as [PRO]. */
    TRIAL("pro"),

    /**
     * TRIAL and PRO share "pro", so that string cannot tell them apart.
     */
    PRO("pro"),

    PLUS("plus"),
}
