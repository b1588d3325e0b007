package com.bradania.latex.core

/** The work an AI call is being made for. */
enum class AITask {
    /**
     * FIX and EXPLAIN are generative, so on the mainland only MATH may run on this device or a
     * computer.
     */
    FIX,
    MATH,

    /** The AI panel's explanations and polishing of the source. */
    EXPLAIN,
    ;

    /** Whether the task counts as generative work; [FIX] and [EXPLAIN] do. */
    val generative: Boolean
        get() = this != MATH
}
