package com.bradania.latex.core

/**
 * Tells AI surfaces whether this is a mainland build and, from that, which
 * mainland rules apply ([mainlandRules]). The store build gets no rules.
 */
class AIRegion(
    val mainland: Boolean,
    val storeBuild: Boolean,
    private val rules: () -> MainlandAIConfig? = { null },
) {
    /** The mainland rules — null outside the mainland, in the store build, or when none are supplied. */
    val mainlandRules: MainlandAIConfig?
        get() = if (mainland && !storeBuild) rules() else null

    // storeBuild is true as well as mainland false, so mainlandRules is always null and rules is
    // never called.
    companion object {
        /** Outside the mainland: no rules at all. */
        val ELSEWHERE = AIRegion(mainland = false, storeBuild = true)
    }
}
