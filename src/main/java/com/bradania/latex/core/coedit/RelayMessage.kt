package com.bradania.latex.core.coedit

import com.bradania.latex.core.int
import com.bradania.latex.core.jsonObjectOf
import com.bradania.latex.core.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A relay → client message. [decode] ignores unknown fields and returns
 * null for unknown `t` values, missing required fields or text that is
 * not a JSON object, instead of throwing.
 */
public sealed interface RelayMessage {
    /**
     * [checkpoint] is null when it is absent, is not an object, or lacks seq or epoch.
     */
    public data class Ready(val seq: Int, val checkpoint: RelayState.Checkpoint?) : RelayMessage
    /**
     * Carries no fields; any extra fields on the message are ignored.
     */
    public data object State : RelayMessage
    /** The relay asks for a checkpoint. */
    public data object CheckpointWanted : RelayMessage
    /** A stored frame; [data], [device] and [size] may be absent. */
    public data class Frame(
        val seq: Int,
        val epoch: Int,
        val device: String?,
        val data: String?,
        val size: Int?,
    ) : RelayMessage
    /**
     * Both fields are required; decode drops an ack that lacks either.
     */
    public data class Ack(val ref: String, val seq: Int) : RelayMessage
    /** [ref] may be absent. */
    public data class Nack(val ref: String?, val code: String) : RelayMessage
    /**
     * Both device and data are required, unlike in [Frame].
     */
    public data class Presence(val device: String, val data: String) : RelayMessage
    /**
     * Decode drops a left message that has no device.
     */
    public data class Left(val device: String) : RelayMessage

    public companion object {
        /** Null for undecodable or unknown messages — skip these, keep reading. */
        public fun decode(text: String): RelayMessage? {
            val obj = jsonObjectOf(text) ?: return null
            // A missing `t` drops the message, the same as an unknown type.
            return when (obj.string("t") ?: return null) {
                "ready" -> Ready(
                    seq = obj.int("seq") ?: return null,
                    checkpoint = (obj["checkpoint"] as? JsonObject)?.let {
                        val seq = it.int("seq")
                        val epoch = it.int("epoch")
                        // An incomplete checkpoint becomes null but the Ready is kept, whereas a
                        // frame without epoch is dropped whole.
                        if (seq == null || epoch == null) null
                        else RelayState.Checkpoint(seq = seq, epoch = epoch)
                    },
                )
                "state" -> State
                "checkpointWanted" -> CheckpointWanted
                "frame" -> Frame(
                    seq = obj.int("seq") ?: return null,
                    epoch = obj.int("epoch") ?: return null,
                    device = obj.string("device"),
                    data = obj.string("data"),
                    size = obj.int("size"),
                )
                "ack" -> Ack(
                    ref = obj.string("ref") ?: return null,
                    seq = obj.int("seq") ?: return null,
                )
                "nack" -> obj.string("code")?.let { Nack(ref = obj.string("ref"), code = it) }
                "presence" -> Presence(
                    device = obj.string("device") ?: return null,
                    data = obj.string("data") ?: return null,
                )
                "left" -> obj.string("device")?.let { Left(device = it) }
                else -> null // unknown message type
            }
        }

        /** A push envelope ready to send. */
        public fun push(ref: String, epoch: Int, data: String): String =
            buildJsonObject {
                // buildJsonObject keeps insertion order, so the keys are sent in this order.
                put("data", data)
                put("epoch", epoch)
                put("ref", ref)
                put("t", "push")
            }.toString()

        /** A presence envelope ready to send. */
        public fun presence(data: String): String =
            buildJsonObject {
                put("data", data)
                put("t", "presence")
            }.toString()
    }
}
