package com.bradania.latex.core

import java.util.Base64
import kotlinx.serialization.Serializable

/** Kontrakten mellan en andra dator och den som skickade jobbet.
 * Avsändaren ser varken motor eller modell: bara bilden in, formler ut. */
object MathHostJob {

    const val CAPABILITY = "latex-math"

    @Serializable
    data class Request(
        val version: Int = 1,
        val kind: MathInput.Kind,
        /** PNG-bilden, Base64-kodad. */
        val png: String,
        /** Hur många kandidater som begärs; mottagaren begränsar till 1–3. */
        val candidates: Int = 3,
    ) {
        /**
         * This decodes again on each access and returns a new array.
         */
        val image: ByteArray
            get() = Base64.getDecoder().decode(png)

        companion object {
            fun of(kind: MathInput.Kind, png: ByteArray, candidates: Int = 3) =
                Request(kind = kind, png = Base64.getEncoder().encodeToString(png), candidates = candidates)
        }
    }

    @Serializable
    data class Response(
        override val version: Int = 1,
        val candidates: List<String> = emptyList(),
        override val error: String? = null,
    ) : ComputerJob.Response

    fun encode(request: Request): ByteArray =
        wireJson.encodeToString(Request.serializer(), request).encodeToByteArray()
    fun encode(response: Response): ByteArray =
        wireJson.encodeToString(Response.serializer(), response).encodeToByteArray()

    fun decodeRequest(data: ByteArray): Request =
        wireJson.decodeFromString(Request.serializer(), data.decodeToString())

    /** Mottagarens del: bilden avkodas och går först till enheten (bara för
     * bilder), sedan till den lokala modellen. */
    suspend fun handle(
        request: Request,
        device: MathRecognizer?,
        local: MathVisionTransport?,
        decode: (ByteArray) -> GrayImage,
    ): Response {
        // The version is checked before the image is decoded.
        if (request.version != 1) return Response(error = ComputerJob.VERSION)
        // request.image decodes Base64 inside runCatching, so bad Base64 and a failing decode both
        // give "unreadable" instead of throwing.
        val image = runCatching { decode(request.image) }.getOrNull()
            ?: return Response(error = ComputerJob.UNREADABLE)
        val input = MathInput(request.kind, image)
        // Only IMAGE input goes to the device. Other kinds, or no device, go straight to the local
        // model.
        if (request.kind == MathInput.Kind.IMAGE && device != null) {
            val found = device.recognize(input)
            // Enheten svarade tomt: fråga modellen om den finns.
            if (found.isNotEmpty() || local == null) return Response(candidates = found)
        }
        if (local == null) return Response(error = ComputerJob.NO_ENGINE)
        // Out-of-range counts are clamped, not rejected: 0 becomes 1 and 5 becomes 3.
        val recognized = VisionMathRecognizer(
            MathEngine.COMPUTER, local, request.candidates.coerceIn(1, 3),
        ).recognize(input)
        return Response(candidates = recognized)
    }

    /** Avsändarens del: bilden anpassas till 1600, skickas som jobb och
     * svarets kandidater rensas. */
    class Client(private val send: suspend (ByteArray) -> ByteArray) : MathRecognizer {
        override val engine = MathEngine.COMPUTER

        override suspend fun recognize(input: MathInput): List<String> {
            val png = FormulaImage.fitting(input.image, VisionMath.MAXIMUM_SIDE).png()
            // The client always asks for the default 3 candidates.
            val reply = send(encode(Request.of(input.kind, png)))
            val response = ComputerJob.reply(reply, Response.serializer())
            return FormulaText.candidates(response.candidates)
        }
    }
}
