package com.bradania.latex.core

import java.security.SecureRandom
import kotlinx.serialization.Serializable

/**
 * Computers paired with this device, each stored with its own key.
 *
 * A pairing window lasts 120 s. The computer's envelope is opened with the
 * window's `offerKey`; once [showDigits] has revealed the 6-digit code, a key
 * derived from that code is tried as well.
 *
 * Opening under the displayed code is blind, so five wrong answers close the
 * window.
 */
class PairedDevices(
    private val secrets: SecretStore,
    private val random: SecureRandom = SecureRandom(),
) {
    @Serializable
    class Device(
        val id: String,
        val name: String,
        private val key: String,
    ) {
        /**
         * Null unless the stored key decodes to exactly 32 bytes.
         */
        val secret: ByteArray? get() = ComputerEnvelope.unb64(key)?.takeIf { it.size == 32 }

        companion object {
            fun of(id: String, name: String, key: ByteArray) =
                Device(id, name, ComputerEnvelope.b64(key))
        }
    }

    class Window(
        val code: String,
        val salt: ByteArray,
        val expiresAt: Long,
        val offerKey: ByteArray,
        /** Whether the code has been revealed on screen. */
        val digitsShown: Boolean = false,
    )

    private var window: Window? = null
    private var codeKey: ByteArray? = null
    private var wrongCodes = 0

    // Parsed device list; cleared on every save.
    private var cache: List<Device>? = null

    /** Open a new window. The code is drawn fresh every time. */
    @Synchronized
    fun openWindow(now: Long = System.currentTimeMillis()): Window {
        wrongCodes = 0
        codeKey = null
        return Window(
            "%06d".format(random.nextInt(1_000_000)),
            ByteArray(16).also(random::nextBytes),
            now + WINDOW_MS,
            ComputerEnvelope.newKey(),
        ).also { window = it }
    }

    /** Reveal the code on screen and derive the key it opens envelopes with. */
    @Synchronized
    fun showDigits(now: Long = System.currentTimeMillis()): Window? {
        val open = activeWindow(now) ?: return null
        // Showing again keeps the existing key rather than deriving it again.
        if (open.digitsShown) return open
        codeKey = ComputerEnvelope.keyFromPairingCode(open.code, open.salt)
        return Window(open.code, open.salt, open.expiresAt, open.offerKey, true).also { window = it }
    }

    @Synchronized
    fun closeWindow() {
        window = null
        codeKey = null
    }

    @Synchronized
    fun activeWindow(now: Long = System.currentTimeMillis()): Window? =
        window?.takeIf { it.expiresAt > now }

    /**
     * Open a completion envelope and store the computer it names.
     * Returns the new [Device] on success, null otherwise.
     */
    @Synchronized
    fun complete(sealed: ByteArray, now: Long = System.currentTimeMillis()): Device? {
        val open = activeWindow(now) ?: return null
        // The offer key is tried first; the code's key only once the digits
        // have been shown.
        val digits = if (open.digitsShown) codeKey else null
        // Without shown digits a failed open returns null without counting, so only blind tries
        // under the code's key use up the five attempts.
        val opened = ComputerEnvelope.open(open.offerKey, sealed)
            ?: digits?.let { ComputerEnvelope.open(it, sealed) }
            ?: return digits?.let { wrong() }
        // Once an envelope opens, any malformed content counts as a wrong code, whichever key
        // opened it.
        val message = jsonObjectOf(opened) ?: return wrong()
        val id = message.string("id")
            ?.takeIf { it.isNotBlank() && it.length <= 100 } ?: return wrong()
        val secret = ComputerEnvelope.unb64(message.string("key"))?.takeIf { it.size == 32 }
            ?: return wrong()
        // A missing or blank name falls back to the id.
        val name = message.string("name")?.trim()
            ?.take(NAME_LENGTH)?.takeIf { it.isNotBlank() } ?: id.take(NAME_LENGTH)
        val device = Device.of(id, name, secret)
        // Re-pairing an id replaces its entry. If the save fails, null is returned and the window
        // stays open without counting a wrong code.
        if (!save(load().filterNot { it.id == id } + device)) return null
        closeWindow()
        return device
    }

    private fun wrong(): Device? {
        // Only called from within complete, which holds the lock. The count survives closeWindow
        // so closedByWrongCodes can report it, and openWindow resets it.
        if (++wrongCodes >= MAX_WRONG_CODES) closeWindow()
        return null
    }

    /** Whether the window was closed after too many wrong codes. */
    @Synchronized
    fun closedByWrongCodes(): Boolean = window == null && wrongCodes >= MAX_WRONG_CODES

    @Synchronized
    fun device(id: String): Device? = load().firstOrNull { it.id == id }

    @Synchronized
    fun all(): List<Device> = load()

    @Synchronized
    fun forget(id: String) {
        save(load().filterNot { it.id == id })
    }

    private fun load(): List<Device> = cache ?: (
        secrets.get(SECRET)?.let {
            // Unreadable JSON yields an empty list, which the next save overwrites. Entries
            // without a 32-byte key are dropped.
            runCatching { tolerantJson.decodeFromString<List<Device>>(it) }.getOrNull()
                ?.filter { it.secret != null }
        } ?: emptyList()
    ).also { cache = it }

    /**
     * false when the keys were *not* persisted, i.e. reading the store back
     * does not give the saved ids.
     */
    private fun save(devices: List<Device>): Boolean {
        if (devices.isEmpty()) secrets.remove(SECRET) else
            secrets.put(SECRET, tolerantJson.encodeToString(devices))
        cache = null
        // Clearing the cache forces load to read the store back. An empty list was removed rather
        // than written, so it skips the check.
        if (devices.isNotEmpty() && load().map { it.id } != devices.map { it.id }) return false
        cache = devices
        return true
    }

    companion object {
        const val SECRET = "computer.devices"
        const val WINDOW_MS = 120_000L
        const val MAX_WRONG_CODES = 5
        const val NAME_LENGTH = 80
    }
}
