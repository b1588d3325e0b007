package com.bradania.latex.core

/**
 * Reads a formula with a vision model: the image is scaled down, sent with the prompt, and the
 * reply parsed into candidates.
 */
class VisionMathRecognizer(
    override val engine: MathEngine,
    private val transport: MathVisionTransport,
    private val limit: Int = 3,
) : MathRecognizer {

    override suspend fun recognize(input: MathInput): List<String> {
        val png = FormulaImage.fitting(input.image, VisionMath.MAXIMUM_SIDE).png()
        // The prompt asks for as many readings as the limit that caps the parsed candidates.
        return VisionMath.candidates(transport.send(VisionMath.prompt(limit), png), limit)
    }
}
