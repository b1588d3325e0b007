package com.bradania.latex.core

/** One AI request: system and user prompts, optional images and a token cap. */
data class AIRequest(
    val system: String,
    val user: String,
    val images: List<Image> = emptyList(),
    val maxTokens: Int = 2048,
) {
    /**
     * Not a data class, so requests with equal image bytes still compare unequal.
     */
    class Image(val mediaType: String, val data: ByteArray)
}
