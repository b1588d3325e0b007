/*
 * Drives CompileClient against ApiTestServer instances that stand in for compile servers and a
 * token endpoint. The first test follows one compile: manifest, upload of the missing files as a
 * zip, compile request, then download of the PDF, SyncTeX and log, and then skips the downloads
 * when the PDF hash is already held. The second test covers moving to the next server after a 5xx,
 * a single token refresh after a 401, refusals that reach the caller, and trying first the server
 * that answered last. The third checks that project deletion is sent to every listed server.
 */
package com.bradania.latex.core

import java.io.File
import java.time.Instant
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CompileClientTest {
    @TempDir lateinit var dir: File

    /**
     * The PDF and SyncTeX bodies are fixed bytes and are compared byte for byte with what the
     * client returns.
     */
    private val pdf = "%PDF-1.5 test".toByteArray()
    private val synctex = byteArrayOf(31, -117, 8, 0)

    /**
     * sha defaults to "pdfsha", which is the hash later passed as cachedPdfSha256 to skip the
     * downloads.
     */
    private fun result(sha: String = "pdfsha") = """{"status":"partial","errors":[{"file":"main.tex","line":3,"message":"Undefined control sequence."}],
        "n_errors":1,"outputs":{"pdf":"output.pdf","log":"output.log","synctex":"output.synctex.gz"},"pdf_sha256":"$sha",
        "quota":{"used_today":2,"limit_today":20}}"""

    /** A compile server that knows [known] of the project's files and answers every step. */
    private fun ApiTestServer.compiles(known: Set<String> = emptySet()) {
        // The manifest answer lists as missing every posted file name that is not in known; the
        // client uploads only those.
        on("POST", "/v1/projects/p1/manifest") { r ->
            val files = json.parseToJsonElement(r.body.decodeToString()).jsonObject["files"] as JsonObject
            val missing = files.keys.filter { it !in known }.joinToString(",") { "\"$it\"" }
            ApiTestServer.Answer(200, """{"missing":[$missing]}""")
        }
        on("POST", "/v1/projects/p1/files") { ApiTestServer.Answer(204) }
        on("POST", "/v1/projects/p1/compile") { ApiTestServer.Answer(200, result()) }
        on("GET", "/v1/projects/p1/output/output.pdf") { ApiTestServer.Answer(200, pdf) }
        on("GET", "/v1/projects/p1/output/output.synctex.gz") { ApiTestServer.Answer(200, synctex) }
        on("GET", "/v1/projects/p1/output/output.log") { ApiTestServer.Answer(200, "! Undefined control sequence.") }
    }

    private fun snapshot(): ProjectSnapshot {
        dir.resolve("main.tex").writeText("\\documentclass{article}\\input{intro}")
        dir.resolve("intro.tex").writeText("Hello")
        // main.aux is written so that the manifest (checked below as only intro.tex and main.tex)
        // shows build output is left out.
        dir.resolve("main.aux").writeText("build output")
        return ProjectSnapshot.read(dir, "main")
    }

    @Test
    fun `sends the manifest, uploads only missing files, compiles and downloads the outputs`() = runBlocking<Unit> {
        ApiTestServer().use { server ->
            server.compiles(known = setOf("main.tex"))
            val client = CompileClient(StaticTokenSource("tok", server.url))
            val outcome = client.compile("p1", snapshot(), "main.tex", TeXEngine.XELATEX.id)

            assertEquals(
                listOf(
                    "POST /v1/projects/p1/manifest", "POST /v1/projects/p1/files", "POST /v1/projects/p1/compile",
                    "GET /v1/projects/p1/output/output.pdf", "GET /v1/projects/p1/output/output.synctex.gz",
                    "GET /v1/projects/p1/output/output.log",
                ),
                server.paths(),
            )
            val manifest = json.parseToJsonElement(server.requests[0].body.decodeToString()).jsonObject["files"] as JsonObject
            assertEquals(setOf("intro.tex", "main.tex"), manifest.keys)
            val upload = server.requests[1]
            assertEquals("application/zip", upload.headers["content-type"])
            // The upload is a zip holding just the missing file, and uploadedBytes is the size of
            // that zip.
            assertEquals(listOf("intro.tex"), ZipIO.read(upload.body).map { it.path })
            assertEquals(outcome.uploadedBytes, upload.body.size)
            val compile = json.parseToJsonElement(server.requests[2].body.decodeToString()).jsonObject
            // The compile request names the main file and the engine id, and asks the server to
            // keep the project.
            assertEquals("""{"keep":true,"main":"main.tex","compiler":"xelatex"}""", compile.toString())
            assert(server.requests.all { it.headers["authorization"] == "Bearer tok" })

            assertEquals(CompileResult.Status.PARTIAL, outcome.result.status)
            assertEquals(3, outcome.result.errors.single().line)
            assertEquals(20, outcome.result.quota?.limitToday)
            assertContentEquals(pdf, outcome.pdf)
            assertContentEquals(synctex, outcome.synctex)
            assertEquals("! Undefined control sequence.", outcome.log)

            // The PDF already held is not fetched again, and neither is its SyncTeX.
            server.requests.clear()
            // The held hash matches pdf_sha256 in the result, so neither the PDF nor its SyncTeX
            // is downloaded.
            val same = client.compile("p1", snapshot(), "main.tex", cachedPdfSha256 = "pdfsha")
            assertNull(same.pdf)
            assertNull(same.synctex)
            assert(server.paths().none { it.endsWith(".pdf") || it.endsWith(".gz") })
        }
    }

    @Test
    fun `a 5xx moves to the next server and a 401 refreshes the token once`() = runBlocking<Unit> {
        ApiTestServer().use { down ->
            ApiTestServer().use { up ->
                ApiTestServer().use { tokens ->
                    var issued = 0
                    // Each issued token is named t1, t2 and so on, and lists the failing server
                    // before the working one. The session token from proofs must arrive as a
                    // Bearer header.
                    tokens.on("POST", "/api/latex/token") { r ->
                        assertEquals("Bearer rct_session", r.headers["authorization"])
                        issued++
                        ApiTestServer.Answer(
                            200,
                            """{"token":"t$issued","plan":"pro","expiresAt":"${Instant.now().plusSeconds(3600)}",
                                "servers":["${down.url}","${up.url}"]}""",
                        )
                    }
                    // down always answers 503, so the client has to move on to up.
                    down.on("POST", "/v1/projects/p1/manifest") { ApiTestServer.Answer(503, """{"error":"busy"}""") }
                    up.compiles()
                    // The first token is refused; the refreshed one is taken.
                    val compile = up.route("POST", "/v1/projects/p1/manifest")
                    up.on("POST", "/v1/projects/p1/manifest") { r ->
                        if (r.headers["authorization"] == "Bearer t1") ApiTestServer.Answer(401, """{"error":"token_expired"}""")
                        else compile(r)
                    }
                    val service = BradaniaTokenService("${tokens.url}/api/latex/token", proofs = {
                        BradaniaTokenService.Proofs(JsonObject(emptyMap()), "rct_session")
                    })
                    val client = CompileClient(service)

                    // Success needs two tokens: t1, refused with 401, and t2 from the single
                    // refresh. down is asked only for the manifest.
                    val outcome = client.compile("p1", snapshot(), null)
                    assertEquals(up.url, outcome.server)
                    assertEquals(2, issued)
                    assertEquals(listOf("POST /v1/projects/p1/manifest"), down.paths().distinct())

                    // A second 401 after the refresh reaches the caller; a 507 is not rotated past.
                    up.on("POST", "/v1/projects/p1/manifest") { ApiTestServer.Answer(401, """{"error":"token_expired"}""") }
                    // The cached t2 gets a 401, the refresh gives t3 (issued becomes 3), that also
                    // gets a 401, and the refusal reaches the caller.
                    val refused = assertFailsWith<CompileClientError.Refused> { client.compile("p1", snapshot(), null) }
                    assertEquals(401, refused.status)
                    assertEquals(3, issued)
                    // A 507 becomes a Refused with code, message, upgrade plan and Retry-After 30,
                    // and no other server is tried.
                    up.on("POST", "/v1/projects/p1/manifest") {
                        ApiTestServer.Answer(507, """{"error":"project_limit","message":"too many","upgrade":"plus"}""", mapOf("Retry-After" to "30"))
                    }
                    down.requests.clear()
                    // down's requests were cleared just before, so it staying empty shows up was
                    // asked first.
                    val full = assertFailsWith<CompileClientError.Refused> { client.compile("p1", snapshot(), null) }
                    assertEquals(CompileClientError.Refused(507, "project_limit", "too many", "plus", 30), full)
                    // The server that answered last is tried first, so the failing one is not asked.
                    assert(down.requests.isEmpty())

                    // With both servers stopped, no server answers; use closes them again later,
                    // which the close guard allows.
                    down.close()
                    up.close()
                    assertFailsWith<CompileClientError.NoServerReachable> { client.compile("p1", snapshot(), null) }
                }
            }
        }
    }

    @Test
    fun `deleteProject drops the project on every server it can reach`() = runBlocking<Unit> {
        ApiTestServer().use { a ->
            ApiTestServer().use { b ->
                a.on("DELETE", "/v1/projects/p1") { ApiTestServer.Answer(204) }
                b.on("DELETE", "/v1/projects/p1") { ApiTestServer.Answer(500, """{"error":"oops"}""") }
                // Hands out the same token, with no expiry, listing both servers, whatever refresh
                // asks for.
                val both = object : TokenSource {
                    override suspend fun token(refresh: Boolean) =
                        CompileToken("tok", "pro", Instant.MAX, listOf(a.url, b.url))
                }
                // a's 204 is enough for success even though b answers 500; each server receives
                // one DELETE.
                CompileClient(both).deleteProject("p1")
                assertEquals(listOf("DELETE /v1/projects/p1"), a.paths())
                assertEquals(listOf("DELETE /v1/projects/p1"), b.paths())

                // Now a answers 404 and b answers 500, and the call fails with NoServerReachable.
                a.on("DELETE", "/v1/projects/p1") { ApiTestServer.Answer(404, "") }
                assertFailsWith<CompileClientError.NoServerReachable> { CompileClient(both).deleteProject("p1") }
            }
        }
    }
}
