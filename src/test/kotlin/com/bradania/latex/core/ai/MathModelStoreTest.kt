/*
 * Tests MathModelStore.install against a loopback server that serves one small model: a manifest
 * and two files. The server logs each request as its path and Range, and it returns at most 1,000
 * bytes per ranged request. The store therefore has to keep asking until each file is complete.
 * The fetcher redirects the pin's base address to this server. The corrupt flag makes the server
 * alter every file it serves, which tests that digests are checked.
 */
package com.bradania.latex.core.ai

import com.bradania.latex.core.Http
import com.bradania.latex.core.HttpMathModelFetcher
import com.bradania.latex.core.HttpResponse
import com.bradania.latex.core.MathModelManifest
import com.bradania.latex.core.MathModelPin
import com.bradania.latex.core.MathModelStore
import com.bradania.latex.core.ProjectSnapshot
import com.bradania.latex.core.UrlConnectionHttp
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class MathModelStoreTest {

    @TempDir
    lateinit var temp: File

    /**
     * A fixed Random seed keeps the 2,500 encoder bytes, and so their hash, the same on every run.
     * The vocab is 15 bytes.
     */
    private val files = mapOf(
        "encoder_model.onnx" to Random(8).nextBytes(2_500),
        "vocab.json" to """{"<s>":0,"a":5}""".encodeToByteArray(),
    )
    /**
     * Each manifest entry lists the path, size and ProjectSnapshot.sha256 of the exact bytes the
     * server sends when corrupt is off.
     */
    private val manifest = """{"format":1,"id":"tiny-1","runtime":"onnx","source":"test","licence":"MIT","files":[""" +
        files.entries.joinToString(",") { (path, data) ->
            """{"path":"$path","size":${data.size},"sha256":"${ProjectSnapshot.sha256(data)}"}"""
        } + "]}"
    /**
     * The pin names the model id and runtime and the digest of the manifest bytes. 2,515 equals
     * the two file sizes added together, 2,500 + 15.
     */
    private val pin = MathModelPin("tiny-1", "onnx", ProjectSnapshot.sha256(manifest.encodeToByteArray()), 2_515)

    /** Each request as `path range`; the server sends at most 1,000 bytes a range. */
    private val requests = CopyOnWriteArrayList<String>()
    private var corrupt = false
    private val server = loopbackServer { ex ->
        val path = ex.requestURI.path
        val range = ex.requestHeaders.getFirst("Range")
        requests += "$path ${range ?: "-"}"
        // When corrupt is set, the server sends a copy with its first byte raised by one, so the
        // map keeps its true bytes for later comparison.
        val data = when (path) {
            "/tiny-1/manifest.json" -> manifest.encodeToByteArray()
            else -> files[path.removePrefix("/tiny-1/")]?.let { if (corrupt) it.copyOf().also { c -> c[0] = (c[0] + 1).toByte() } else it }
        }
        if (data == null) return@loopbackServer ex.reply(404)
        // A request without a Range header gets the whole body with status 200. Only the manifest
        // is fetched this way.
        if (range == null) return@loopbackServer ex.reply(200, data)
        // A header "bytes=0-2499" parses to 0 and 2499. The body is cut to bytes 0 through 999,
        // while Content-Range repeats the span that was asked for.
        val (first, last) = range.removePrefix("bytes=").split('-').map(String::toInt)
        ex.reply(206, data.copyOfRange(first, minOf(last + 1, first + 1_000)), "Content-Range" to "bytes $first-$last/${data.size}")
    }

    /** The pin's download address, led to the loopback server. */
    private val fetcher = HttpMathModelFetcher(object : Http {
        val http = UrlConnectionHttp()
        override suspend fun send(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResponse =
            http.send(method, url.replace(MathModelPin.BASE, "${server.root}/"), headers, body)
    })

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `the store installs the pinned model by ranged fetches checked against the manifest`() = runBlocking<Unit> {
        // A stray folder exists before install; the later listing shows that only tiny-1 remains.
        val root = temp.resolve("models")
        root.resolve("old-model").mkdirs()
        val store = MathModelStore(root, pin, fetcher)
        assertNull(store.getInstalled())

        val progress = mutableListOf<Double>()
        store.install { progress += it }

        // The installed folder is named after the pin's id.
        val folder = store.getInstalled()!!
        assertEquals(root.resolve("tiny-1"), folder)
        for ((path, data) in files) assertContentEquals(data, folder.resolve(path).readBytes())
        assertEquals(listOf("tiny-1"), root.list()!!.toList())
        // The encoder takes three ranged requests, each starting where the last reply ended (0,
        // 1000, 2000) and each asking up to byte 2499. The 15-byte vocab fits in one request.
        assertEquals(
            listOf(
                "/tiny-1/manifest.json -",
                "/tiny-1/encoder_model.onnx bytes=0-2499",
                "/tiny-1/encoder_model.onnx bytes=1000-2499",
                "/tiny-1/encoder_model.onnx bytes=2000-2499",
                "/tiny-1/vocab.json bytes=0-14",
            ),
            requests,
        )
        // Progress ends at exactly 1.0 and never goes back down.
        assertEquals(1.0, progress.last())
        assertTrue(progress.zipWithNext().all { (a, b) -> a <= b })

        // Installed already: nothing is fetched again.
        store.install { }
        // The request count is still the five from the first install.
        assertEquals(5, requests.size)
    }

    @Test
    fun `a wrong hash is refused, for the manifest and for a file`() = runBlocking<Unit> {
        val root = temp.resolve("models")
        val wrongPin = pin.copy(manifestSha256 = "0".repeat(64))
        // The refusal comes after the manifest alone is fetched, so no file request is sent.
        val manifestProblem = assertFailsWith<MathModelManifest.Problem> { MathModelStore(root, wrongPin, fetcher).install { } }
        assertEquals(MathModelManifest.Problem.Kind.DIGEST_MISMATCH, manifestProblem.kind)
        assertEquals("manifest.json", manifestProblem.detail)
        assertEquals(1, requests.size)

        corrupt = true
        // The new store uses the same root as before. It fails on encoder_model.onnx, the first
        // file in the manifest.
        val store = MathModelStore(root, pin, fetcher)
        val fileProblem = assertFailsWith<MathModelManifest.Problem> { store.install { } }
        assertEquals(MathModelManifest.Problem.Kind.DIGEST_MISMATCH, fileProblem.kind)
        assertEquals("encoder_model.onnx", fileProblem.detail)
        assertNull(store.getInstalled())
        // The bad file is not kept to be resumed.
        assertFalse(root.resolve("tiny-1.partial/encoder_model.onnx").exists())
    }
}
