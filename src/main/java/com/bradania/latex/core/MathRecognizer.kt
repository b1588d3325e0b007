package com.bradania.latex.core

/** A concrete recognition engine. */
interface MathRecognizer {
    val engine: MathEngine

    /**
     * Implementations may suspend and return several result strings.
     */
    suspend fun recognize(input: MathInput): List<String>
}
