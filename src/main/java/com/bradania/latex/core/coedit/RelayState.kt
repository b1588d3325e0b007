/*
 * Models the relay's report of a coedit project for kotlinx.serialization, with nested types for
 * the caller's role, member devices, pending requests and invites. Fields without a default must
 * be present when decoding.
 */
package com.bradania.latex.core.coedit

import kotlinx.serialization.Serializable

/**
 * Project state as reported by the relay. [checkpoint] and [envelope] may be absent.
 */
@Serializable
data class RelayState(
    val project: String,
    val owner: String,
    val epoch: Int,
    val seq: Int,
    val you: You,
    val checkpoint: Checkpoint? = null,
    val members: List<Member>,
    val envelope: CoeditEnvelope? = null,
    val rotationNeeded: Boolean,
    val pending: List<Pending>,
    val invites: List<Invite>,
) {
    /**
     * device defaults to null, so a report with only a role still decodes.
     */
    @Serializable
    data class You(
        val role: String,
        val device: String? = null,
    )

    @Serializable
    data class Checkpoint(val seq: Int, val epoch: Int)

    @Serializable
    data class Member(val account: String, val devices: List<Device>)

    /**
     * deviceKey and cert default to null, so an entry decodes with just its device id.
     */
    @Serializable
    data class Device(
        val device: String,
        val deviceKey: String? = null,
        val cert: String? = null,
    )

    @Serializable
    data class Pending(
        val device: String,
        val account: String,
        val invite: String,
        val request: String,
        val at: String? = null,
    )

    @Serializable
    data class Invite(val invite: String, val expiresAt: String)
}
