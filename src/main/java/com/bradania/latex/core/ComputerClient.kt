package com.bradania.latex.core

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Speaks the Computer protocol over plain HTTP: capabilities, pairing (by code or by offer) and
 * sealed service calls.
 *
 * The transport is an [Http] so the protocol can run without a real network.
 */
class ComputerClient(
    private val http: Http = UrlConnectionHttp(5_000, ComputerProtocol.CALL_TIMEOUT_MS),
    private val quick: Http = UrlConnectionHttp(5_000, ComputerProtocol.PAIRING_TIMEOUT_MS),
    // The slow leg above is for service calls; the quick one is for the protocol's own short calls.
) {
    /** This pad as the protocol needs it: the id the PC bonds to, and its name. */
    class Identity(val deviceId: String, val name: String)

    /** A bonded PC as the app keeps it, with the symmetric key to speak to it with. */
    class Paired(val pairing: ComputerPairing, val key: ByteArray)

    /** What a PC provides right now: the services it can run, and the door's pairing salt if any. */
    class Capabilities(val services: List<String>, val salt: ByteArray?)

    /** `GET /capabilities` — what the door offers. An unreadable service list counts as empty. */
    suspend fun capabilities(base: String): Capabilities {
        val (_, body) = exchange(quick, "GET", "$base/capabilities", null)
        val services =
            runCatching {
                    // A missing "services" field throws here, and runCatching turns that into an
                    // empty list.
                    body["services"]!!.jsonArray.map { it.jsonObject }
                }
                .getOrDefault(emptyList())
                .mapNotNull { service ->
                    val name = service.string("name") ?: return@mapNotNull null
                    // A service with no version counts as version 1.
                    ComputerProtocol.serviceKey(name, service.int("version") ?: 1)
                }
        val salt =
            (body["pairing"] as? JsonObject)
                ?.string("salt")
                ?.let(ComputerEnvelope::unb64)

        return Capabilities(services, salt)
    }

    /**
     * `POST /pair` — bond with a named door using a pairing code. The salt under which the code is
     * stretched comes from the door's capabilities.
     */
    suspend fun pair(serviceName: String, base: String, code: String, me: Identity): Paired {
        val caps = capabilities(base)
        val salt = caps.salt ?: throw ComputerError.WindowClosed // nothing waiting for a pairing
        // This fresh key, not the code-derived one, is what the bond keeps. The code's key only
        // seals the introduction that hands this key over.
        val key = ComputerEnvelope.newKey()
        // Stretching the code is slow work; keep it off the caller's thread.
        val onPc = withContext(Dispatchers.Default) { ComputerEnvelope.keyFromPairingCode(code, salt) }

        val sealed = introduction(me, key, onPc)
        val (status, body) = exchange(quick, "POST", "$base/pair", sealed)
        if (status != 200) throw ComputerError.CodeRejected

        val name = acknowledged(body, key, me.deviceId)
        return Paired(ComputerPairing(serviceName, name, me.deviceId, base, caps.services), key)
    }

    /**
     * `POST /pair` — bond under the key carried by the offer itself (`offer.key`), without a code.
     *
     * The offer's bases are tried first, then the resolved address if it is a door; the first one
     * that answers is used. The services come from that door's capabilities, or the defaults if
     * they can't be read.
     */
    suspend fun pair(offer: ComputerOffer, resolved: String?, me: Identity): Paired {
        val key = ComputerEnvelope.newKey()
        val sealed = introduction(me, key, under = offer.key)
        // The resolved address is added only if it is a door. Duplicates are dropped so no door is
        // tried twice.
        val candidates = (offer.bases + listOfNotNull(resolved?.takeIf(ComputerProtocol::isDoor))).distinct()

        val (base, exchanged) =
            candidates.firstNotNullOfOrNull { candidate ->
                     try {
                         // A candidate that is not a door also throws Unreachable inside exchange,
                         // so it is skipped like one that doesn't answer. Any other error ends the
                         // search.
                         candidate to exchange(quick, "POST", "$candidate/pair", sealed)
                     } catch (_: ComputerError.Unreachable) {
                         null // this interface can't reach the PC — try the next door
                     }
                 }
                 ?: throw ComputerError.Unreachable
        val (status, body) = exchanged
        // In the offer flow, a refusal is read as a closed window, while the code flow reads it as
        // a wrong code.
        if (status != 200) throw ComputerError.WindowClosed

        val name = acknowledged(body, key, me.deviceId)
        // The bond already holds at this point. A failed capabilities read falls back to the
        // defaults rather than undoing it.
        val services = runCatching { capabilities(base).services }.getOrElse { defaultServices }

        return Paired(ComputerPairing(offer.serviceName, name, me.deviceId, base, services), key)
    }

    /**
     * `POST /call` — one sealed request to a service of the paired PC. Returns the opened reply.
     */
    suspend fun call(
        base: String,
        pairing: ComputerPairing,
        key: ByteArray,
        service: String,
        version: Int,
        request: ByteArray,
    ): ByteArray {
        val inner = buildJsonObject {
            put("service", service)
            put("version", version)
            // The request bytes must be JSON text. They are embedded as a JSON value, not a
            // string, and a parse failure throws before any network call.
            put("request", Json.parseToJsonElement(request.decodeToString()))
        }
        val sealed = ComputerEnvelope.seal(key, inner.toString().encodeToByteArray())
        val outer = buildJsonObject {
            put("device", pairing.deviceId)
            put("sealed", ComputerEnvelope.b64(sealed))
        }

        // Service calls use the slow leg, which allows up to 180 seconds to read the reply.
        val (status, body) = exchange(http, "POST", "$base/call", outer)
        if (status != 200) throw ComputerError.Refused

        val resultSealed = ComputerEnvelope.unb64(body.string("sealed"))
        // A missing or undecodable "sealed" field, or a reply that doesn't open under the key,
        // counts as a refusal.
        return resultSealed?.let { ComputerEnvelope.open(key, it) } ?: throw ComputerError.Refused
    }

    /** The first message of a bond, sealed under [under]; it carries the pad's fresh key. */
    private fun introduction(me: Identity, deviceKey: ByteArray, under: ByteArray): JsonObject {
        val plain = buildJsonObject {
            put("id", me.deviceId)
            put("name", me.name)
            put("key", ComputerEnvelope.b64(deviceKey))
        }
        return buildJsonObject {
            put("sealed", ComputerEnvelope.b64(ComputerEnvelope.seal(under, plain.toString().encodeToByteArray())))
        }
    }

    /** Open the door's acknowledgement: it proves the PC read our introduction. Returns the door's
     * name for itself, or "PC" when it gives none. */
    private fun acknowledged(body: JsonObject, deviceKey: ByteArray, deviceId: String): String {
        val ok =
            ComputerEnvelope.unb64(body.string("sealed"))
                ?.let { ComputerEnvelope.open(deviceKey, it) }
                ?.let { jsonObjectOf(it) } ?: throw ComputerError.CodeRejected
        // The acknowledgement must name this pad's own id. A reply that opens under the fresh key
        // but names another device is still refused.
        if (ok.string("paired") != deviceId) throw ComputerError.CodeRejected

        return ok.string("name")?.trim()?.takeIf { it.isNotEmpty() } ?: "PC"
    }

    /** Shared plain-HTTP framing for every leg. Refuses any target that isn't a door, maps I/O
     * failure to [ComputerError.Unreachable], and parses the JSON body (empty when there is none). */
    private suspend fun exchange(http: Http, method: String, url: String, body: JsonObject?): Pair<Int, JsonObject> {
        if (!ComputerProtocol.isDoor(url.substringBeforeLast('/'))) throw ComputerError.Unreachable
        val response =
            try {
                http.send(
                    method,
                    url,
                    mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                    body?.toString()?.encodeToByteArray(),
                )
            } catch (_: IOException) {
                throw ComputerError.Unreachable
            }

        // A missing or unreadable body becomes an empty object, so later lookups yield null
        // instead of throwing.
        val json = jsonObjectOf(response.body) ?: JsonObject(emptyMap())
        return Pair(response.status, json)
    }

    companion object {
        /** What this build can ask for, as service keys. */
        val defaultServices: List<String> =
            ComputerProtocol.SERVICES.map { (name, version) -> ComputerProtocol.serviceKey(name, version) }
    }
}
