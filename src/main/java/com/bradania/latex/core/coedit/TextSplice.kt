package com.bradania.latex.core.coedit

/** Один кусок изменения документа. */
data class TextSplice(val start: Int, val delete: Int, val insert: String)
