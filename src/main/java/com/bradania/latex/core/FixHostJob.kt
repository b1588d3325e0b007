package com.bradania.latex.core

import kotlinx.serialization.Serializable

/**
 * The computer's side of a fix call: the phone sends its assembled
 * prompt, and the computer answers it with its own configured engine.
 * With no engine configured it answers with an error instead.
 */
object FixHostJob {

    const val SERVICE = "latex-fix"

    const val SOURCE_BUDGET = 3000

    /** Longest user prompt the host passes on to a model; anything past
     *  it is cut off. */
    const val MAXIMUM_QUESTION = 40_000

    @Serializable
    data class Request(
        val version: Int = 1,
        val user: String,
        val language: String,
    )

    @Serializable
    data class Response(
        override val version: Int = 1,
        /** Null when no answer was produced; [error] then says why. */
        val text: String? = null,
        /** The display name of the engine that answered. */
        val via: String? = null,
        override val error: String? = null,
    ) : ComputerJob.Response

    fun encode(request: Request): ByteArray =
        wireJson.encodeToString(Request.serializer(), request).encodeToByteArray()

    fun encode(response: Response): ByteArray =
        wireJson.encodeToString(Response.serializer(), response).encodeToByteArray()

    fun decodeRequest(data: ByteArray): Request =
        wireJson.decodeFromString(Request.serializer(), data.decodeToString())

    /** The request the phone sends: its assembled prompt and language. */
    fun request(question: AIFix.Request): Request =
        Request(
            user = question.user,
            language = question.language,
        )

    /** The answer the phone gets: the plain text, where it came from. */
    class Reply(val text: String, val via: String)

    /**
     * Asks the computer through [send] and reads its reply; a reply
     * without text fails with [ComputerError.Job].
     */
    suspend fun ask(
        question: AIFix.Request,
        send: suspend (ByteArray) -> ByteArray?,
    ): Reply {
        // No reply at all counts as "failed", like a reply without text.
        val reply = send(encode(request(question))) ?: throw ComputerError.Job(ComputerJob.FAILED)
        val response = ComputerJob.reply(reply, Response.serializer())
        // Any reply without text, whatever error it carries, fails here as "failed".
        val text = response.text ?: throw ComputerError.Job(ComputerJob.FAILED)
        return Reply(text, response.via ?: "")
    }

    /**
     * Answers one request with [engine] through [complete]. An unknown
     * version or a missing engine answers with an error; a language tag
     * not shaped like one falls back to English, and the user text is
     * capped at [MAXIMUM_QUESTION].
     */
    suspend fun handle(
        request: Request,
        engine: OwnKeyEndpoint?,
        complete: suspend (OwnKeyEndpoint, AIRequest) -> String,
    ): Response {
        // Checked before the engine, so an unknown version answers "version" even when no engine
        // is configured.
        if (request.version != 1) return Response(error = ComputerJob.VERSION)
        val endpoint = engine ?: return Response(error = ComputerJob.NO_ENGINE)
        // A tag must be two or three letters plus at most two subtags of 2–8 letters or digits, so
        // "zh-Hant-TW" passes but "en_US" and "" fall back to "en".
        val tag = request.language.takeIf { it.matches(LANGUAGE) } ?: "en"
        return try {
            val ask = AIRequest(
                system = AIFix.system(tag),
                user = request.user.take(MAXIMUM_QUESTION),
            )
            Response(text = complete(endpoint, ask), via = endpoint.displayName)
        } catch (error: OwnKeyClient.Failure) {
            Response(
                error = when (error) {
                    // Refused is kept distinct; every other client failure reports "failed".
                    OwnKeyClient.Failure.Refused -> ComputerJob.REFUSED
                    else -> ComputerJob.FAILED
                },
            )
        }
    }

    private val LANGUAGE = Regex("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}")
}
