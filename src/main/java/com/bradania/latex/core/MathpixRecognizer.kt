package com.bradania.latex.core

/**
 * [MathRecognizer] backed by Mathpix cloud OCR.
 *
 * Each [recognize] call fetches a token, builds the request with [MathpixHook]
 * and hands it to [send]; the reply is turned into candidates. Drawings with
 * strokes send no image (the strokes are the data).
 */
class MathpixRecognizer(
    private val tokens: MathpixTokens,
    private val send: suspend (MathpixHook.Call) -> ByteArray,
) : MathRecognizer {

    override val engine: MathEngine = MathEngine.MATHPIX

    override suspend fun recognize(input: MathInput): List<String> {
        // This matches the strokes test in MathpixHook.request. If they diverged, the text
        // endpoint could get an empty image.
        val png = if (input.kind == MathInput.Kind.DRAWING && input.strokes.isNotEmpty()) {
            ByteArray(0)
        } else {
            // Only the image path pays for scaling and PNG encoding.
            FormulaImage.fitting(input.image, 1600).png()
        }
        // A token is fetched on every call; none is kept here.
        val call = MathpixHook.request(input, png, tokens.token())
        return MathpixHook.candidates(send(call))
    }
}
