package com.bradania.latex.core

import java.util.LinkedHashSet

/**
 * Remembers the nonce (first 12 bytes) of each sealed message per device, so each message is
 * accepted once; keeps at most [perDevice] per device, dropping the oldest.
 */
class ReplayGuard(private val perDevice: Int = PER_DEVICE) {
    companion object { const val PER_DEVICE = 4096 }

    /**
     * Nonces are kept as hex strings because ByteArray equality is by identity, not content.
     */
    private val seen = HashMap<String, LinkedHashSet<String>>()

    @Synchronized
    fun firstTime(device: String, sealed: ByteArray): Boolean {
        // Too short to hold a nonce: rejected and never recorded.
        if (sealed.size < 12) return false
        val nonce = sealed.copyOf(12).hex()
        val mine = seen.getOrPut(device) { LinkedHashSet() }
        if (!mine.add(nonce)) return false
        // LinkedHashSet keeps insertion order, so first() is the oldest nonce.
        if (mine.size > perDevice) mine.remove(mine.first())
        return true
    }
}
