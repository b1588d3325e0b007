package com.bradania.latex.core

/** Sends the selection PNG to the user's own endpoint for formula recognition: the system
 * prompt asks the model for LaTeX, and a reply that [withholds] flags is returned as an empty
 * string instead. By default nothing is withheld. */
class OwnKeyMathTransport(
    private val client: OwnKeyClient,
    private val endpoint: OwnKeyEndpoint,
    private val withholds: (String) -> Boolean = { false },
) : MathVisionTransport {
    override suspend fun send(prompt: String, png: ByteArray): String {
        // Each request carries one PNG and a 512-token cap, and the caller's prompt passes
        // unchanged.
        val raw = client.complete(
            endpoint = endpoint,
            request = AIRequest(
                system = "You transcribe mathematical formulas from images into LaTeX.",
                user = prompt,
                images = listOf(AIRequest.Image("image/png", png)),
                maxTokens = 512,
            ),
        )
        // A flagged reply becomes an empty string rather than an error.
        return if (withholds(raw)) "" else raw
    }
}
