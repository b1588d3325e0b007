package com.bradania.latex.core

import kotlinx.serialization.Serializable

/** The paired computer as display data. No key material lives here. */
@Serializable
data class ComputerPairing(
    val serviceName: String,    // mDNS instance name of the computer
    val computerName: String,   // what the picker and the screens show
    val deviceId: String,       // this device's identity to the computer
    /** The last URL known to reach the computer. */
    val lastKnownBase: String? = null,
    /** The versioned services the computer offered at its last sighting. */
    val services: List<String> = emptyList(),
) {
    /**
     * Exact match on the versioned key, so offers("latex-fix") needs "latex-fix.v1"; a
     * "latex-fix.v2" entry alone does not count.
     */
    fun offers(service: String, version: Int = 1): Boolean =
        ComputerProtocol.serviceKey(service, version) in services
}
