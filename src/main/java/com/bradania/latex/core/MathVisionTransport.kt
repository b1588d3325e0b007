package com.bradania.latex.core

/** Carries a formula image and its prompt to a vision model and brings back the raw reply. */
interface MathVisionTransport {
    /**
     * [png] is the image as a PNG; the reply is the model's text as it came back.
     */
    suspend fun send(prompt: String, png: ByteArray): String
}
