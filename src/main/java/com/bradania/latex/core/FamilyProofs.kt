package com.bradania.latex.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The credentials an edition presents for a not-yet-seated owner: a raw
 * **Family Code** or an owner **Family Proof**.
 */
data class FamilyProofs(
    val code: String? = null,
    val proof: String? = null,
) {
    /**
     * Sets `familyProof` / `familyCode` on [body] when present. `code`
     * goes out in its display form.
     */
    fun putInto(body: JsonObjectBuilder) {
        // Absent credentials are left out entirely rather than written as JSON null.
        proof?.let { body.put("familyProof", it) }
        code?.let { body.put("familyCode", FamilyCode.display(it)) }
    }

    /** A fresh object carrying these credentials — sugar over [putInto]
     *  for callers composing their own:
     *  `JsonObject(body + FamilyProofs(proof = p).toJson())`. */
    fun toJson(): JsonObject = buildJsonObject { putInto(this) }

    /** Shows only which credentials are present, never their values. */
    override fun toString(): String =
        "FamilyProofs(code=${code != null}, proof=${proof != null})"

    companion object {
        /**
         * Puts nothing into a body, so a request built from it carries neither field.
         */
        val NONE = FamilyProofs()
    }
}
