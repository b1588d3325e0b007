/*
 * Serializable presence: email, optional file and line; @Required always encodes v, even at
 * default.
 */
package com.bradania.latex.core.coedit

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class CoeditPresence(
    val email: String,
    val file: String? = null,
    val line: Int? = null,
    @Required val v: Int = 1,
)
