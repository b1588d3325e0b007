/*
 * Serializable holder for three optional output strings, each null when absent from the input.
 */
package com.bradania.latex.core

import kotlinx.serialization.Serializable

@Serializable
data class CompileOutputs(val pdf: String? = null, val log: String? = null, val synctex: String? = null)
