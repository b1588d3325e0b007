package com.bradania.latex.core

// Keeps one Pair-a-Computer link usable while hiding what the wire does from the callers.
//
// Every call re-resolves the paired service, preferring the freshly resolved door and
// refreshing the store when the door turns out to have moved.
class ComputerLink(
    val store: ComputerPairingStore,
    private val client: ComputerClient,
    private val me: () -> ComputerClient.Identity,
    private val resolve: suspend (String) -> String?,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // A live resolution younger than RESOLVE_CACHE_MS wins over the snapshot saved with the
    // pairing; it is dropped when a call finds the door unreachable.
    private var cached: Triple<String, String, Long>? = null

    val pairing: ComputerPairing? get() = store.pairing
    fun offers(service: String): Boolean = pairing?.offers(service) ?: false

    // Pair; persist on success.
    suspend fun pair(serviceName: String, code: String): ComputerPairing {
        val base = base(serviceName, fallback = null) ?: throw ComputerError.Unreachable
        // Only digits are kept, so spaces or dashes typed into the code are ignored.
        val digits = code.filter(Char::isDigit)
        val paired = client.pair(serviceName, base, digits, me())
        return keep(paired)
    }

    suspend fun pair(offer: ComputerOffer): ComputerPairing {
        // A failed resolution still lets the pairing go ahead without a base.
        val base = runCatching { resolve(offer.serviceName) }.getOrNull()
        val paired = client.pair(offer, base, me())
        return keep(paired)
    }

    // Drop the pairing locally.
    fun forget() {
        store.forget()
        cached = null
    }

    // Re-resolve and capture capabilities while the computer is reachable.
    suspend fun refresh(): Boolean {
        val p = pairing ?: return false
        val base = base(p.serviceName, p.lastKnownBase) ?: return false
        val services = runCatching { client.capabilities(base) }.getOrNull()?.services ?: return false
        // The pairing is read again after the suspending calls, so nothing is written if none is
        // stored any more.
        pairing?.let { store.update(it.copy(lastKnownBase = base, services = services)) }
        return true
    }

    suspend fun send(service: String, version: Int, request: ByteArray): ByteArray {
        val p = pairing ?: throw ComputerError.NotPaired
        val key = store.getKey() ?: throw ComputerError.NotPaired
        val base = base(p.serviceName, p.lastKnownBase) ?: throw ComputerError.Unreachable
        val reply =
            try {
                client.call(base, p, key, service, version, request)
            } catch (e: ComputerError.Unreachable) {
                cached = null // a moved door must not be retried from a stale handle
                throw e
            }
        // The store is written only when the door moved, not on every call.
        if (base != p.lastKnownBase) {
            pairing?.let { store.update(it.copy(lastKnownBase = base)) }
        }
        return reply
    }

    private fun keep(paired: ComputerClient.Paired): ComputerPairing {
        // A failed save throws before the cache is touched, so nothing unsaved is remembered.
        if (!store.save(paired.pairing, paired.key)) throw ComputerError.NotPaired
        // A pairing without a base leaves an entry that base() never treats as a hit.
        cached = Triple(paired.pairing.serviceName, paired.pairing.lastKnownBase ?: "", now())
        return paired.pairing
    }

    // Cache hits need the same service, an age under RESOLVE_CACHE_MS and a non-empty base. A
    // failed or non-door resolution falls back to the saved base, which must also pass isDoor.
    private suspend fun base(serviceName: String, fallback: String?): String? {
        cached?.let { (name, base, at) ->
            if (name == serviceName && now() - at < RESOLVE_CACHE_MS && base.isNotEmpty()) return base
        }
        val fresh = runCatching { resolve(serviceName) }
            .getOrNull()
            ?.takeIf { ComputerProtocol.isDoor(it) }
        if (fresh != null) cached = Triple(serviceName, fresh, now())
        return fresh ?: fallback?.takeIf { ComputerProtocol.isDoor(it) }
    }

    companion object {
        const val RESOLVE_CACHE_MS = 60_000L
    }
}
