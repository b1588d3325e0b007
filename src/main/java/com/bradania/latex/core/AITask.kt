package com.bradania.latex.core

/** The work an AI call is being made for. */
enum class AITask {
    /**
     * Only FIX is generative, so on the mainland only MATH may run on this device or a computer.
     */
    FIX,
    MATH,
    ;

    /** Whether the task counts as generative work; only [FIX] does. */
    val generative: Boolean
        get() = this == FIX
}
