package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL

// A device certificate: `owner` declares that an ACCOUNT controls a DEVICE key
// within a project.
//
// The signed bytes are context("device", PROJECT, DEVICE, ACCOUNT) followed by
// the DEVICE-KEY.

object CoeditDeviceCert {
    /** The exact bytes an owner signs to certify a device key. */
    internal fun message(project: String, device: String, account: String, deviceKey: ByteArray): ByteArray =
        CoeditCrypto.signed(
            CoeditCrypto.context("device", project, device, account), deviceKey,
        )

    /** Certify [deviceKey] for [account] under [project]; returns the cert. */
    fun make(project: String, device: String, account: String, deviceKey: ByteArray, owner: ByteArray): String =
        Base64URL.encode(CoeditCrypto.sign(message(project, device, account, deviceKey), owner))

    /**
     * True only if the owner signed exactly this project, device, account and device key; a change
     * to any of them fails.
     */
    fun verify(
        cert: String, project: String, device: String,
        account: String, deviceKey: ByteArray, ownerKey: ByteArray,
    ): Boolean {
        // An undecodable cert is a failed check, not an error.
        val sig = Base64URL.decode(cert) ?: return false
        return CoeditCrypto.verify(sig, message(project, device, account, deviceKey), ownerKey)
    }

}
