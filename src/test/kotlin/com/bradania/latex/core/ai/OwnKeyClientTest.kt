/*
 * Tests OwnKeyClient's request shapes and failure handling, each case against its own loopback
 * server. serving replays a fixed list of replies and records every request: its method, path,
 * lower-cased headers and body. The server stops when the block finishes, even if an assertion
 * fails. The client's sleep hook records each wait instead of pausing, so retry delays can be
 * checked. The cases cover an OpenAI-dialect chat request with a 429 retry, an Anthropic-dialect
 * image request made through VisionMathRecognizer, and which failures are retried and for how
 * long.
 */
package com.bradania.latex.core.ai

import com.bradania.latex.core.AIRequest
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.MathEngine
import com.bradania.latex.core.MathInput
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyMathTransport
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.VisionMathRecognizer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OwnKeyClientTest {

    /**
     * Header keys are lower-cased when recorded, so lookups such as "authorization" do not depend
     * on how the client spelled them. json re-parses the body on every access and expects JSON.
     */
    private class Seen(val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        val json: JsonObject get() = Json.parseToJsonElement(body).jsonObject
    }

    /** A server answering with [replies] in turn (the last one repeats), recording each request. */
    private fun <T> serving(vararg replies: Triple<Int, String, Map<String, String>>, run: (String, List<Seen>) -> T): T {
        // The server thread adds entries while the test thread reads them, so a copy-on-write list
        // is used.
        val seen = CopyOnWriteArrayList<Seen>()
        val server = loopbackServer { ex ->
            seen += Seen(
                ex.requestMethod, ex.requestURI.path,
                ex.requestHeaders.mapKeys { it.key.lowercase() }.mapValues { it.value.first() },
                ex.requestBody.readBytes().decodeToString(),
            )
            // seen.size already counts the current request, so the first request gets replies[0].
            // With a single 429 reply, the fourth request still gets that same 429.
            val (status, body, headers) = replies[minOf(seen.size, replies.size) - 1]
            ex.reply(status, body.encodeToByteArray(), *headers.toList().toTypedArray())
        }
        try {
            // The base ends in /v1, so the client's paths show up as /v1/chat/completions and
            // /v1/messages.
            return run("${server.root}/v1", seen)
        } finally {
            server.stop(0)
        }
    }

    private val waits = mutableListOf<Long>()
    /**
     * One client serves all three cases in a test, so waits keeps adding up across them within
     * that test.
     */
    private val client = OwnKeyClient(UrlConnectionHttp(), sleep = { waits += it })

    @Test
    fun `an OpenAI-dialect request is shaped, retried after a 429 and its answer read`() = serving(
        Triple(429, """{"error":{"message":"slow down"}}""", mapOf("Retry-After" to "0")),
        Triple(200, """{"choices":[{"message":{"content":"<think>hm</think> Add a closing brace."},"finish_reason":"stop"}]}""", emptyMap()),
    ) { base, seen ->
        val endpoint = OwnKeyEndpoint(OwnKeyProvider.Dialect.OPEN_AI, base, "gpt-4.1-mini", "sk-test", "OpenAI")
        val text = runBlocking { client.complete(endpoint, AIRequest("Be brief.", "What is wrong?")) }

        // The <think> block and the space after it are removed from the reply text.
        assertEquals("Add a closing brace.", text)
        assertEquals(2, seen.size)
        // Retry-After "0" gives exactly one wait of 0 ms, not the doubling delays used when the
        // header is missing.
        assertEquals(listOf(0L), waits)
        val first = seen[0]
        assertEquals("POST", first.method)
        assertEquals("/v1/chat/completions", first.path)
        assertEquals("Bearer sk-test", first.headers["authorization"])
        assertEquals("application/json", first.headers["content-type"])
        assertEquals("gpt-4.1-mini", first.json["model"]!!.jsonPrimitive.content)
        // stream is sent as the JSON boolean false, and its content reads back as the text
        // "false".
        assertEquals("false", first.json["stream"]!!.jsonPrimitive.content)
        val messages = first.json["messages"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("system", "user"), messages.map { it["role"]!!.jsonPrimitive.content })
        assertEquals("What is wrong?", messages[1]["content"]!!.jsonPrimitive.content)
        // The retry resends the same request.
        assertEquals(first.body, seen[1].body)
    }

    @Test
    fun `an Anthropic-dialect formula request sends the image and reads the text blocks`() = serving(
        Triple(200, """{"content":[{"type":"thinking","thinking":"…"},{"type":"text","text":"1. ${'$'}x^2${'$'}\n2. x^{2}"}],"stop_reason":"end_turn"}""", emptyMap()),
    ) { base, seen ->
        val endpoint = OwnKeyEndpoint(OwnKeyProvider.Dialect.ANTHROPIC, base, "claude-sonnet-5-5", "ak-test", "Anthropic")
        // The recognizer reaches the own-key endpoint through OwnKeyMathTransport, so this
        // exercises the image path of the client.
        val recognizer = VisionMathRecognizer(MathEngine.OWN_KEY, OwnKeyMathTransport(client, endpoint))
        // A 2×2 grey image in row order; the byte -1 is 0xFF.
        val image = GrayImage(2, 2, byteArrayOf(0, -1, -1, 0))
        val candidates = runBlocking { recognizer.recognize(MathInput(MathInput.Kind.IMAGE, image)) }

        // The thinking block is skipped. The numbered lines become candidates without their
        // numbers, and "1. $x^2$" loses its dollar signs.
        assertEquals(listOf("x^2", "x^{2}"), candidates)
        val sent = seen.single()
        assertEquals("/v1/messages", sent.path)
        // The Anthropic dialect sends the key in x-api-key and leaves no authorization header.
        assertEquals("ak-test", sent.headers["x-api-key"])
        assertEquals("2023-06-01", sent.headers["anthropic-version"])
        assertEquals("server-side-fallback-2026-07-01", sent.headers["anthropic-beta"])
        assertEquals(null, sent.headers["authorization"])
        assertEquals(512, sent.json["max_tokens"]!!.jsonPrimitive.int)
        assertTrue(sent.json["system"]!!.jsonPrimitive.content.contains("LaTeX"))
        assertEquals("low", sent.json["output_config"]!!.jsonObject["effort"]!!.jsonPrimitive.content)
        // There is exactly one message, and its content is an array of blocks rather than a plain
        // string.
        val content = sent.json["messages"]!!.jsonArray.single().jsonObject["content"]!!.jsonArray.map { it.jsonObject }
        // The image goes first, then the instruction.
        assertEquals(listOf("image", "text"), content.map { it["type"]!!.jsonPrimitive.content })
        val source = content[0]["source"]!!.jsonObject
        assertEquals("image/png", source["media_type"]!!.jsonPrimitive.content)
        // The PNG is decoded and rebuilt pixel by pixel, x = it % 2 and y = it / 2, so it matches
        // the original row order. The comparison checks exact pixel values.
        val png = Base64.getDecoder().decode(source["data"]!!.jsonPrimitive.content)
        assertEquals(image, javax.imageio.ImageIO.read(png.inputStream()).let { read ->
            GrayImage(read.width, read.height, ByteArray(4) { read.raster.getSample(it % 2, it / 2, 0).toByte() })
        })
    }

    @Test
    fun `rejections are not retried and throttling gives up after three retries`() {
        // A 401 throws Unauthorized after a single request.
        serving(Triple(401, """{"error":{"type":"authentication_error","message":"bad key"}}""", emptyMap())) { base, seen ->
            val endpoint = OwnKeyEndpoint(OwnKeyProvider.Dialect.OPEN_AI, base, "m", "sk-bad", "OpenAI")
            assertFailsWith<OwnKeyClient.Failure.Unauthorized> { runBlocking { client.complete(endpoint, AIRequest("s", "u")) } }
            assertEquals(1, seen.size)
        }
        // A 400 whose body carries an error code and message is thrown as Refused and not sent
        // again.
        serving(Triple(400, """{"error":{"code":1301,"message":"content exists risk"}}""", emptyMap())) { base, seen ->
            val endpoint = OwnKeyEndpoint(OwnKeyProvider.Dialect.OPEN_AI, base, "m", "sk", "GLM")
            assertFailsWith<OwnKeyClient.Failure.Refused> { runBlocking { client.complete(endpoint, AIRequest("s", "u")) } }
            assertEquals(1, seen.size)
        }
        serving(Triple(429, "", emptyMap())) { base, seen ->
            val endpoint = OwnKeyEndpoint(OwnKeyProvider.Dialect.OPEN_AI, base, "m", "sk", "OpenAI")
            assertFailsWith<OwnKeyClient.Failure.RateLimited> { runBlocking { client.complete(endpoint, AIRequest("s", "u")) } }
            // Four requests are one attempt plus three retries. With no Retry-After header the
            // waits double from 4,000 ms, and RateLimited is thrown after the third wait. waits
            // holds only these three because the two earlier cases never retried.
            assertEquals(4, seen.size)
            assertEquals(listOf(4_000L, 8_000L, 16_000L), waits)
        }
    }
}
