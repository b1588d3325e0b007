package com.bradania.latex.core

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Mathpix connector: builds requests for the Mathpix API and reads its replies.
 * Sending is left to the caller.
 */
object MathpixHook {

    /** Whether the Mathpix connector is switched on. */
    const val ENABLED = false

    private const val TEXT_URL = "https://api.mathpix.com/v3/text"
    private const val STROKES_URL = "https://api.mathpix.com/v3/strokes"

    /**
     * A ready-to-send HTTP call: exactly what the HTTP client needs to build.
     *
     * [url] is the endpoint (/v3/text or /v3/strokes depending on the input kind),
     * [headers] carries the content type and the app_token, and [body] is the JSON
     * payload without credentials.
     */
    class Call(
        val url: String,
        val headers: Map<String, String>,
        val body: JsonObject,
    )

    /** One coordinate of every point, grouped per stroke and rounded to one decimal. */
    private fun coordinates(strokes: List<List<MathPoint>>, of: (MathPoint) -> Double) =
        JsonArray(strokes.map { s ->
            JsonArray(s.map { JsonPrimitive(Math.round(of(it) * 10) / 10.0) })
        })

    /**
     * Build a Mathpix request for [input] and [png].
     *
     * - DRAWING with strokes -> /v3/strokes with the stroke coordinates.
     * - Otherwise -> /v3/text with base64 PNG and rm_spaces. The caller encodes [png];
     *   pass an empty array for the strokes path where no image is needed.
     *
     * All requests ask for latex_styled. [token] goes into the app_token header —
     * never into the body.
     */
    fun request(input: MathInput, png: ByteArray, token: String): Call {
        // The strokes path needs a DRAWING with at least one stroke; a drawing without strokes
        // takes the image path, and MathpixRecognizer must use the same test.
        val strokes = input.kind == MathInput.Kind.DRAWING && input.strokes.isNotEmpty()

        val body = buildJsonObject {
            putJsonArray("formats") { add(JsonPrimitive("latex_styled")) }
            putJsonObject("metadata") { put("improve_mathpix", false) }
            if (strokes) {
                putJsonObject("strokes") {
                    putJsonObject("strokes") {
                        // x and y are parallel arrays: stroke i's points sit at index i in both,
                        // in the same order.
                        put("x", coordinates(input.strokes) { it.x })
                        put("y", coordinates(input.strokes) { it.y })
                    }
                }
            } else {
                put("rm_spaces", true)
                put("src", "data:image/png;base64," + Base64.getEncoder().encodeToString(png))
            }
        }

        // The endpoint uses the same flag as the body, so the URL and the payload always agree.
        return Call(
            url = if (strokes) STROKES_URL else TEXT_URL,
            headers = mapOf("Content-Type" to "application/json", "app_token" to token),
            body = body,
        )
    }

    /**
     * Turn a Mathpix JSON reply into candidates, best first.
     *
     * Reads only latex_styled; an unreadable reply, an error reply or a missing
     * field gives no candidates.
     */
    fun candidates(reply: ByteArray): List<String> {
        val obj = jsonObjectOf(reply) ?: return emptyList()
        // An error key gives no candidates even when latex_styled is also present.
        if (obj.containsKey("error")) return emptyList()
        val styled = obj.string("latex_styled") ?: return emptyList()
        // The one styled string is the only source of candidates.
        return FormulaText.candidates(listOf(styled), 1)
    }
}
