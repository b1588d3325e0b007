/*
 * Turns a JSON object into a FamilyAnswer. Only the boolean "eligible" is required, and the three
 * text fields are read through string().
 */
package com.bradania.latex.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * One device's answer to an unlock question: may it see the unlocked edition?
 */
data class FamilyAnswer(
    val eligible: Boolean,
    val proof: String? = null,
    val sourceEdition: String? = null,
    val reason: String? = null,
) {
    companion object {
        fun of(obj: JsonObject?): FamilyAnswer? {
            // Null when obj is null or "eligible" is missing or not a boolean primitive, so
            // callers can tell an unreadable answer from a refusal.
            val eligible = (obj?.get("eligible") as? JsonPrimitive)?.booleanOrNull ?: return null
            return FamilyAnswer(
                eligible,
                obj.string("proof"),
                obj.string("sourceEdition"),
                obj.string("reason"),
            )
        }
    }
}
