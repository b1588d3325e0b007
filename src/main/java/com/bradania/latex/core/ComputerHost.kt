/*
 * Serves a small HTTP-style interface for remote devices: a capabilities listing, a pairing step
 * and sealed job calls. `handle` strips the "/latex/v1" prefix and picks a handler by path and
 * method. `pair` completes pairing through `devices` and answers with an acknowledgement sealed
 * under the new device's secret. `call` opens a request with the sender's secret, turns away
 * repeats and callers already at the per-device limit, runs `jobs`, and seals the output with the
 * same key. The replay guard and the `inFlight` counters are shared by all concurrent calls.
 */
package com.bradania.latex.core

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class ComputerHost(
    val devices: PairedDevices,
    private val name: () -> String,
    private val jobs: suspend (service: String, version: Int, request: ByteArray) -> ByteArray?,
    private val paired: (PairedDevices.Device) -> Unit = {},
    private val log: (String) -> Unit = {},
    /** Called when wrong codes have closed the pairing window. */
    private val closed: () -> Unit = {},
) {
    // When no body is given, it is an empty JSON object, so error replies such as 404 or 405 carry
    // `{}`.
    class Reply(val status: Int, val body: JsonObject = JsonObject(emptyMap()))

    fun capabilities(): JsonObject = buildJsonObject {
        put("v", 1)
        put("app", "latex")
        putJsonArray("services") {
            for ((service, version) in ComputerProtocol.SERVICES) addJsonObject {
                put("name", service); put("version", version)
            }
        }
        /**
         * A "pairing" entry with the salt appears only while a window is active and its digits
         * have been shown; otherwise it is left out.
         */
        devices.activeWindow()?.takeIf { it.digitsShown }?.let { w ->
            putJsonObject("pairing") {
                put("open", true); put("salt", ComputerEnvelope.b64(w.salt))
            }
        }
    }

    // `removePrefix` leaves a path unchanged when the prefix is absent, so a bare "/pair" is also
    // routed. A wrong method gets 405 and an unknown path gets 404.
    suspend fun handle(method: String, path: String, body: ByteArray): Reply =
        when (path.removePrefix("/latex/v1")) {
            "/pair" -> if (method == "POST") pair(body) else Reply(405)
            "/capabilities" -> if (method == "GET") Reply(200, capabilities()) else Reply(405)
            "/call" -> if (method == "POST") call(body) else Reply(405)
            else -> Reply(404)
        }

    // A sealed request is served only once, and a remote can have no more than
    // PER_DEVICE_CALLS calls running at a time.
    private val replays = ReplayGuard()
    // Counters are keyed by device id, created on a device's first call and not removed here.
    private val inFlight = ConcurrentHashMap<String, AtomicInteger>()

    private fun pair(body: ByteArray): Reply {
        val sealed = jsonObjectOf(body)?.let { it.string("sealed") }?.let { ComputerEnvelope.unb64(it) }
        // A body with no decodable "sealed" string, or one shorter than `AESGCM.MIN_BOX_BYTES`,
        // never reaches `devices.complete`.
        if (sealed == null || sealed.size < AESGCM.MIN_BOX_BYTES) return Reply(400)
        // Both failure cases answer 403. The `closed` callback fires only when the failed attempt
        // has also shut the window.
        val device = devices.complete(sealed) ?: return Reply(403).also { if (devices.closedByWrongCodes()) closed() }
        val key = device.secret ?: return Reply(403)
        val ack = buildJsonObject { put("paired", device.id); put("name", name()) }
        log("paired a device")
        paired(device)
        return Reply(200, buildJsonObject {
            put("sealed", ComputerEnvelope.b64(ComputerEnvelope.seal(key, ack.toString().encodeToByteArray())))
        })
    }

    private suspend fun call(body: ByteArray): Reply {
        // Every refusal says nothing: the remote gets the same empty 503 whatever the
        // reason, and the reason only goes to the log.
        val outer = jsonObjectOf(body) ?: return refused("not_json")
        val device = devices.device(outer.string("device") ?: return refused("unknown_device"))
            ?: return refused("unknown_device")
        val key = device.secret ?: return refused("unknown_device")
        val sealed = outer.string("sealed")?.let { ComputerEnvelope.unb64(it) } ?: return refused("no_payload")
        val plain = ComputerEnvelope.open(key, sealed) ?: return refused("not_opened")
        // The replay check runs after `open`, so only requests that opened under this device's key
        // reach the replay record.
        if (!replays.firstTime(device.id, sealed)) return refused("replay")
        val inner = jsonObjectOf(plain) ?: return refused("not_json")
        val service = inner.string("service") ?: return refused("no_service")
        // A missing or non-integer "version" is treated as 1.
        val version = inner.int("version") ?: 1
        val request = inner["request"]?.let { it as? JsonObject }?.toString()?.encodeToByteArray()
            ?: return refused("no_request")
        val count = inFlight.computeIfAbsent(device.id) { AtomicInteger() }
        // With a limit of 3, a fourth concurrent call raises the count to 4, puts it back to 3 and
        // is refused as "busy".
        if (count.incrementAndGet() > PER_DEVICE_CALLS) {
            count.decrementAndGet()
            return refused("busy")
        }
        val out = try {
            jobs(service, version, request)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops. Any other exception is logged by
            // class name only and becomes null, which is refused as "no_job". `finally` releases
            // the slot on every path.
            if (e is CancellationException) throw e
            log("job failed: ${e.javaClass.simpleName}")
            null
        } finally {
            count.decrementAndGet()
        } ?: return refused("no_job")
        // The answer goes back under the request's own key, so it is always for whoever
        // asked, even if a different device is paired by the time the job finishes.
        return Reply(200, buildJsonObject {
            put("sealed", ComputerEnvelope.b64(ComputerEnvelope.seal(key, out)))
        })
    }

    private fun refused(reason: String): Reply {
        log("call not served: $reason")
        return Reply(503)
    }

    companion object {
        const val PER_DEVICE_CALLS = 3
    }
}
