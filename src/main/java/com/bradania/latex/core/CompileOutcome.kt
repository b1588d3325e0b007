package com.bradania.latex.core

/** What a compile hands back: the result, the PDF and SyncTeX bytes and the log when present,
 *  the number of uploaded bytes, and the server that compiled it. */
class CompileOutcome(
    val result: CompileResult,
    val pdf: ByteArray?,
    val synctex: ByteArray?,
    val log: String?,
    val uploadedBytes: Int,
    val server: String,
)
