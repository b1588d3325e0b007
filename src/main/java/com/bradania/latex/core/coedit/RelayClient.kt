/*
 * Implements the coedit relay operations as HTTP calls under /v1/projects/<project>, each with an
 * optional query and either a JSON or a raw byte body. Every operation goes through call, which
 * sends the request through Http and returns the response on a 2xx status or throws RelayError
 * otherwise. Responses are either decoded as JSON objects by answer or returned as raw bytes.
 * Expected fields that are missing raise invalid_response. socket does not use call: it builds an
 * authenticated OkHttp request and hands it to OkHttpRelaySocket.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Http
import com.bradania.latex.core.HttpResponse
import com.bradania.latex.core.UrlConnectionHttp
import com.bradania.latex.core.errorCode
import com.bradania.latex.core.int
import com.bradania.latex.core.isoText
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import com.bradania.latex.core.wireJson
import java.net.URLEncoder
import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/** [CoeditRelay] over the relay's REST API. Every request carries an Authorization
 * ticket ([CoeditTicketSource]) that is refreshed once on 401.
 * The WebSocket is an [OkHttpRelaySocket]. */
class RelayClient(
    val base: String,
    private val tickets: CoeditTicketSource,
    private val http: Http = UrlConnectionHttp(),
    private val sockets: OkHttpClient = OkHttpClient(),
) : CoeditRelay {
    override suspend fun create(project: String, device: String) {
        call("POST", "/v1/projects", json = buildJsonObject { put("project", project); put("device", device) })
    }

    /**
     * The whole body is decoded with wireJson into RelayState, and the device travels as a query
     * parameter.
     */
    override suspend fun state(project: String, device: String): RelayState =
        wireJson.decodeFromString(RelayState.serializer(), call("GET", path(project), mapOf("device" to device)).body.decodeToString())

    override suspend fun deleteProject(project: String) {
        call("DELETE", path(project))
    }

    override suspend fun putInvite(project: String, invite: String, meta: String, expiresAt: Instant) {
        call("PUT", path(project, "invites", invite), json = buildJsonObject {
            put("meta", meta); put("expiresAt", isoText(expiresAt))
        })
    }

    override suspend fun deleteInvite(project: String, invite: String) {
        call("DELETE", path(project, "invites", invite))
    }

    /**
     * A body that answer cannot turn into an object, or that lacks a string "meta", ends in
     * invalidResponse rather than null.
     */
    override suspend fun invite(project: String, invite: String): String =
        answer(call("GET", path(project, "invites", invite)))?.string("meta") ?: invalidResponse()

    override suspend fun join(project: String, invite: String, device: String, request: String) {
        call("POST", path(project, "join"), json = buildJsonObject {
            put("invite", invite); put("device", device); put("request", request)
        })
    }

    override suspend fun approve(
        project: String, device: String, account: String, deviceKey: String,
        cert: String, envelope: CoeditEnvelope,
    ) {
        call("POST", path(project, "approve"), json = buildJsonObject {
            put("device", device); put("account", account)
            put("deviceKey", deviceKey); put("cert", cert); put("envelope", json(envelope))
        })
    }

    override suspend fun decline(project: String, device: String) {
        call("POST", path(project, "decline"), json = buildJsonObject { put("device", device) })
    }

    override suspend fun remove(project: String, account: String) {
        call("POST", path(project, "remove"), json = buildJsonObject { put("account", account) })
    }

    override suspend fun leave(project: String) {
        // An empty JSON object is sent so the request still carries an application/json
        // Content-Type and a body.
        call("POST", path(project, "leave"), json = JsonObject(emptyMap()))
    }

    override suspend fun rotate(project: String, epoch: Int, envelopes: Map<String, CoeditEnvelope>) {
        call("POST", path(project, "rotate"), json = buildJsonObject {
            put("epoch", epoch)
            put("envelopes", buildJsonArray {
                // Entries are sorted by device so the array order does not depend on map
                // iteration; {"b": …, "a": …} is sent as a, then b.
                for ((device, envelope) in envelopes.entries.sortedBy { it.key })
                    add(buildJsonObject { put("device", device); put("envelope", json(envelope)) })
            })
        })
    }

    override suspend fun putCheckpoint(project: String, seq: Int, epoch: Int, data: ByteArray) {
        // seq and epoch go in the query string, and the checkpoint bytes are sent as
        // application/octet-stream.
        call("PUT", path(project, "checkpoint"), mapOf("seq" to "$seq", "epoch" to "$epoch"), body = data)
    }

    override suspend fun checkpoint(project: String): CoeditRelay.Checkpoint? {
        val r = try {
            call("GET", path(project, "checkpoint"))
        } catch (e: RelayError) {
            // Only the no_checkpoint code becomes null; every other relay error, including a
            // failed refresh, propagates.
            if (e.code == "no_checkpoint") return null
            throw e
        }
        // seq and epoch come back as response headers; a missing or non-integer header throws
        // invalid_response.
        return CoeditRelay.Checkpoint(
            r.header("X-Coedit-Seq")?.toIntOrNull() ?: invalidResponse(),
            r.header("X-Coedit-Epoch")?.toIntOrNull() ?: invalidResponse(),
            r.body,
        )
    }

    /**
     * The returned number is the relay's "seq" field for the stored frame.
     */
    override suspend fun postFrame(project: String, device: String, epoch: Int, data: ByteArray): Int =
        answer(call("POST", path(project, "frames"), mapOf("epoch" to "$epoch", "device" to device), body = data))
            ?.int("seq") ?: invalidResponse()

    override suspend fun frame(project: String, seq: Int): ByteArray = call("GET", path(project, "frames", "$seq")).body

    override suspend fun putBlob(project: String, name: String, data: ByteArray) {
        call("PUT", path(project, "blobs", name), body = data)
    }

    override suspend fun blob(project: String, name: String): ByteArray = call("GET", path(project, "blobs", name)).body

    /**
     * A missing or non-array "blobs" field yields an empty list, and entries that are not objects
     * with a string "name" are skipped.
     */
    override suspend fun blobs(project: String): List<String> =
        (answer(call("GET", path(project, "blobs")))?.get("blobs") as? JsonArray)?.mapNotNull { (it as? JsonObject)?.string("name") } ?: emptyList()

    override suspend fun deleteBlob(project: String, name: String) {
        call("DELETE", path(project, "blobs", name))
    }

    override suspend fun socket(
        project: String, device: String, after: Int, events: (RelaySocketEvent) -> Unit,
    ): RelaySocket {
        // The ticket is taken without refresh, and there is no 401 retry here as there is in call.
        val request = Request.Builder()
            .url(url(path(project, "socket"), mapOf("device" to device, "after" to "$after")))
            .header("Authorization", "Bearer ${tickets.ticket(false)}")
            .build()
        return OkHttpRelaySocket(sockets, request, events)
    }

    /**
     * Segments are joined without escaping, so path("p", "invites", "x") gives
     * "/v1/projects/p/invites/x".
     */
    private fun path(project: String, vararg rest: String) =
        listOf("/v1/projects", project, *rest).joinToString("/")

    private fun url(path: String, query: Map<String, String> = emptyMap()): String {
        val q = query.entries.sortedBy { it.key }.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return base.trimEnd('/') + path + if (q.isEmpty()) "" else "?$q"
    }

    private suspend fun call(
        method: String, path: String, query: Map<String, String> = emptyMap(),
        json: JsonObject? = null, body: ByteArray? = null,
    ): HttpResponse {
        // The first attempt asks for a ticket without refresh. A 401 flips refresh and loops once,
        // and a second 401 is thrown like any other error.
        var refresh = false
        while (true) {
            val headers = mutableMapOf("Authorization" to "Bearer ${tickets.ticket(refresh)}")
            // When json is given it wins: the header says JSON, and the payload below is the JSON
            // text in preference to body.
            if (json != null) headers["Content-Type"] = "application/json"
            else if (body != null) headers["Content-Type"] = "application/octet-stream"
            val r = http.send(method, url(path, query), headers, json?.toString()?.toByteArray() ?: body)
            if (r.status in 200..299) return r
            // errorCode receives the parsed body, which may be absent, together with the status,
            // and its result becomes RelayError's code.
            val error = RelayError(r.status, errorCode(answer(r), r.status))
            if (error.status == 401 && !refresh) { refresh = true; continue }
            throw error
        }
    }

    private fun answer(r: HttpResponse) = jsonObjectOf(r.body)
    /**
     * The status is 200 because this is raised after a 2xx response whose content did not have the
     * expected shape.
     */
    private fun invalidResponse(): Nothing = throw RelayError(200, "invalid_response")

    companion object {
        // Encodes an envelope with wireJson so approve and rotate embed it in the same JSON form.
        internal fun json(envelope: CoeditEnvelope): JsonElement =
            wireJson.encodeToJsonElement(CoeditEnvelope.serializer(), envelope)
    }
}
