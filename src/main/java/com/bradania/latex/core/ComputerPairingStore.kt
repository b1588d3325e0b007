package com.bradania.latex.core

import java.util.UUID

/**
 * The record and its key live in different stores by their trust: display data in ordinary
 * settings, the symmetric key in secure storage (never `toString`ed, never logged).
 */
class ComputerPairingStore(
    private val store: SettingsStore,
    private val secrets: SecretStore,
) {
    /** The pairing is whole only with BOTH the record and its key. */
    val pairing: ComputerPairing?
        get() {
            // Either half missing reads as no pairing, so callers never see a record without a
            // usable key.
            val record = getRecord() ?: return null
            if (getKey() == null) return null
            return record
        }

    private fun getRecord(): ComputerPairing? =
        store.string(RECORD_KEY)?.let {
            // An undecodable record reads as no pairing rather than throwing.
            runCatching { tolerantJson.decodeFromString<ComputerPairing>(it) }.getOrNull()
        }

    /** The symmetric key, accepted only at 32 bytes. */
    fun getKey(): ByteArray? =
        ComputerEnvelope.unb64(secrets.get(SECRET_NAME))?.takeIf { it.size == AESGCM.KEY_BYTES }

    /**
     * A random identity for this device to a computer, created once and then kept; never a real
     * device id.
     */
    fun getDeviceId(): String =
        store.string(DEVICE_KEY) ?: UUID.randomUUID().toString().also {
            // Only the first call stores a fresh id; later calls return that one.
            store.putString(DEVICE_KEY, it)
        }

    /**
     * Record the granted pairing. The key goes secure-first; the read-back decides, so a secure
     * store that refuses between the write and the next read can never leave a key-less record
     * readable as a whole pairing. On any failure nothing is recorded.
     */
    fun save(pairing: ComputerPairing, key: ByteArray): Boolean {
        // The key goes in before any record exists, so a failure here leaves nothing that reads as
        // paired.
        secrets.put(SECRET_NAME, ComputerEnvelope.b64(key))
        // Reading back decides success: a refused, dropped or altered write returns false with no
        // record written.
        if (getKey()?.contentEquals(key) != true) return false
        update(pairing)
        return true
    }

    /** Refresh display data (rediscovered URL, renamed computer) without touching the key. */
    fun update(pairing: ComputerPairing) {
        store.putString(RECORD_KEY, tolerantJson.encodeToString(pairing))
    }

    /** Local forget: this device stops trusting the computer. */
    fun forget() {
        // The key goes first; if clearing the record fails, a record without a key still reads as
        // no pairing.
        secrets.remove(SECRET_NAME)
        store.putString(RECORD_KEY, null)
    }

    companion object {
        const val RECORD_KEY = "latex.computer.pairing"
        const val DEVICE_KEY = "latex.computer.device"
        const val SECRET_NAME = "computer.key"
    }
}
