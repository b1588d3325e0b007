package com.bradania.latex.core

import kotlinx.serialization.Serializable

/** One issue the engine logged: a `.tex` file (when identifiable), the line, and the message;
 *  `line` is null when not reported. */
@Serializable
data class CompileIssue(val file: String? = null, val line: Int? = null, val message: String = "")
