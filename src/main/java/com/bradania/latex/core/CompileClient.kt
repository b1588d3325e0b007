/*
 * Sends a project snapshot to a remote compile service and collects the build outputs. compile
 * gets a token, and withServers tries each server in turn, starting with the last one that
 * succeeded. On each server it calls run, which posts the manifest, zips and uploads only the
 * paths the server reports missing, starts the compile, then fetches the PDF, synctex and log
 * outputs. Every HTTP call goes through request, which turns any non-2xx status into a Refused
 * error carrying the server's code, message, upgrade hint and Retry-After seconds. After a 401,
 * compile restarts the whole server walk with a forced fresh token, while deleteProject re-sends
 * only to the servers that answered 401.
 */
package com.bradania.latex.core

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The compile pipe: manifest → upload missing → compile → downloads, with
 * server rotation and one token refresh.
 *
 * Server failover: an unreachable server (IOException) or a 5xx other than 507
 * tries the next server in the list.
 */
class CompileClient(
    private val tokens: TokenSource,
    private val http: Http = UrlConnectionHttp(),
) {
    /**
     * Server that last completed a compile. withServers writes it and ordered reads it; it is
     * volatile so overlapping calls see the latest value.
     */
    @Volatile private var preferred: String? = null

    /**
     * @param cachedPdfSha256 if supplied and equal to the new build's hash,
     * [CompileOutcome.pdf] is left null (bytes unchanged — keep the current PDF).
     */
    suspend fun compile(
        projectId: String,
        snapshot: ProjectSnapshot,
        main: String?,
        compiler: String? = null,
        keep: Boolean = true,
        cachedPdfSha256: String? = null,
    ): CompileOutcome {
        var token = tokens.token(false)
        var refreshed = false
        // The loop runs at most twice: once with the cached token and once more after a 401. Any
        // other Refused, or a second 401, propagates to the caller.
        while (true) {
            try {
                // Each attempt restarts from the manifest step, because run keeps no progress
                // between attempts.
                return withServers(token) { server ->
                    run(server, token.token, projectId, snapshot, main, compiler, keep, cachedPdfSha256)
                }
            } catch (e: CompileClientError.Refused) {
                if (e.status == 401 && !refreshed) { refreshed = true; token = tokens.token(true) }
                else throw e
            }
        }
    }

    /**
     * Drop the session project on every server. Per-server failures are
     * swallowed; throws [CompileClientError.NoServerReachable] if no server
     * accepted the delete.
     */
    suspend fun deleteProject(projectId: String) {
        var token = tokens.token(false)
        var refreshed = false
        var outstanding: List<String> = token.servers
        var deleted = 0
        // try every server; re-try on 401 once with a fresh token
        retry@ while (true) {
            // Holds the servers that answered 401 on the first pass. On the second pass refreshed
            // is true, so a 401 is swallowed like any other failure, this list stays empty and the
            // loop ends.
            val retryServers = mutableListOf<String>()
            for (server in outstanding) {
                try {
                    request("DELETE", server, "/v1/projects/$projectId", token.token)
                    deleted++
                } catch (e: CompileClientError.Refused) {
                    if (e.status == 401 && !refreshed) { retryServers.add(server); continue }
                } catch (_: Exception) {
                    // best-effort: try the next server
                }
            }
            if (retryServers.isEmpty()) break@retry
            refreshed = true
            token = tokens.token(true)
            outstanding = retryServers
        }
        // deleted counts successes across both passes. For example, with two servers where one
        // first answers 401 and then succeeds with the fresh token, deleted is 1 and nothing is
        // thrown.
        if (deleted == 0) throw CompileClientError.NoServerReachable
    }

    /**
     * Moves the preferred server to the front only if the token still lists it: [a, b, c] with b
     * preferred becomes [b, a, c].
     */
    private fun ordered(servers: List<String>): List<String> {
        val p = preferred ?: return servers
        return if (servers.contains(p)) listOf(p) + servers.filter { it != p } else servers
    }

    private suspend fun <T> withServers(token: CompileToken, body: suspend (String) -> T): T {
        for (server in ordered(token.servers)) {
            try {
                val result = body(server)
                preferred = server
                return result
            } catch (_: IOException) {
                continue // server unreachable → rotate
            } catch (e: CompileClientError.Refused) {
                if (e.status >= 500 && e.status != 507) continue // server error → rotate (507 is rethrown)
                throw e
            }
        }
        // Reached when every server failed with an IOException or a rotatable 5xx, or when the
        // token lists no servers.
        throw CompileClientError.NoServerReachable
    }

    private suspend fun run(
        server: String, token: String, pid: String, snapshot: ProjectSnapshot,
        main: String?, compiler: String?, keep: Boolean, cachedSha: String?,
    ): CompileOutcome {
        val base = "/v1/projects/$pid"
        val manifestBody = buildJsonObject { put("files", JsonObject(snapshot.manifest.mapValues { JsonPrimitive(it.value) })) }
            .toString().toByteArray(Charsets.UTF_8)
        val manifestReply = request("POST", server, "$base/manifest", token, manifestBody)
        // A reply that is not JSON, or that has no "missing" array, becomes InvalidResponse rather
        // than a raw parse error.
        val missing = try {
            json.parseToJsonElement(manifestReply.decodeToString()).jsonObject["missing"]!!.jsonArray
                .map { it.jsonPrimitive.content }
        } catch (_: Exception) { throw CompileClientError.InvalidResponse }

        var uploaded = 0
        if (missing.isNotEmpty()) {
            // Missing paths that snapshot.files does not contain are dropped from the zip without
            // any error.
            val entries = missing.mapNotNull { p -> snapshot.files[p]?.let { ZipIO.Entry(p, it) } }
            val zip = ZipIO.write(entries)
            // uploaded reports the zip size in bytes and stays 0 when the server already had every
            // file.
            uploaded = zip.size
            request("POST", server, "$base/files", token, zip, "application/zip")
        }

        val compileBody = buildJsonObject {
            put("keep", keep)
            main?.let { put("main", it) }
            compiler?.let { put("compiler", it) }
        }.toString().toByteArray(Charsets.UTF_8)
        val compileReply = request("POST", server, "$base/compile", token, compileBody)
        val result = try {
            json.decodeFromString(CompileResult.serializer(), compileReply.decodeToString())
        } catch (_: Exception) { throw CompileClientError.InvalidResponse }

        var pdf: ByteArray? = null
        val pdfName = result.outputs.pdf
        // The PDF is downloaded only when its hash differs from the cached one. With no cached
        // hash, a non-null build hash always differs, so the PDF is fetched.
        if (result.hasPdf && pdfName != null && result.pdfSha256 != cachedSha) {
            pdf = request("GET", server, "$base/output/$pdfName", token)
        }
        var synctex: ByteArray? = null
        val stName = result.outputs.synctex
        // Synctex is skipped only when the PDF was kept from cache; for example, if the cached
        // hash equals the new hash, pdf is null and no synctex is fetched. A failed synctex
        // download gives null instead of failing the whole compile.
        if (result.hasPdf && stName != null && !(pdf == null && cachedSha != null)) {
            synctex = try { request("GET", server, "$base/output/$stName", token) } catch (_: Exception) { null }
        }
        var log: String? = null
        val logName = result.outputs.log
        // The log is fetched only when the build reported errors, and a failed log download is
        // ignored.
        if (result.errors.isNotEmpty() && logName != null) {
            log = try { request("GET", server, "$base/output/$logName", token).decodeToString() } catch (_: Exception) { null }
        }
        return CompileOutcome(result, pdf, synctex, log, uploaded, server)
    }

    private suspend fun request(
        method: String, server: String, path: String, token: String,
        body: ByteArray? = null, contentType: String? = "application/json",
    ): ByteArray {
        // A Content-Type header is sent unless contentType is null. GET and DELETE calls also
        // carry the JSON default.
        val headers = listOfNotNull("Authorization" to "Bearer $token", contentType?.let { "Content-Type" to it }).toMap()
        val resp = http.send(method, server.trimEnd('/') + path, headers, body)
        if (resp.status !in 200..299) {
            val o = jsonObjectOf(resp.body)
            // Error bodies are read leniently: a body that is not a JSON object, or has no "error"
            // field, gives a code such as "http_503" and an empty message. A Retry-After value
            // that is not an integer becomes null.
            val code = (o?.string("error")) ?: "http_${resp.status}"
            val message = (o?.string("message")) ?: ""
            val upgrade = o?.string("upgrade")
            throw CompileClientError.Refused(resp.status, code, message, upgrade, resp.header("Retry-After")?.toIntOrNull())
        }
        return resp.body
    }
}
