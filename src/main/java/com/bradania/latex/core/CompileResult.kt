/*
 * Holds the outcome of one compile as a serializable data class whose JSON keys are snake_case
 * through SerialName. Every field except status has a default, so a payload that carries only
 * status still decodes. hasPdf works out whether a PDF exists from status alone.
 */
package com.bradania.latex.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CompileResult(
    val status: Status,
    val errors: List<CompileIssue> = emptyList(),
    @SerialName("n_errors") val nErrors: Int = 0,
    @SerialName("n_warnings") val nWarnings: Int = 0,
    @SerialName("missing_chars") val missingChars: Int = 0,
    val outputs: CompileOutputs = CompileOutputs(),
    @SerialName("pdf_sha256") val pdfSha256: String? = null,
    @SerialName("pdf_bytes") val pdfBytes: Long? = null,
    val pages: Int? = null,
    @SerialName("run_ms") val runMs: Long = 0,
    @SerialName("cpu_ms") val cpuMs: Long = 0,
    @SerialName("queue_ms") val queueMs: Long? = null,
    @SerialName("limit_s") val limitS: Int? = null,
    val plan: String? = null,
    val upgrade: String? = null,
    val main: String? = null,
    val quota: CompileQuota? = null,
) {
    /**
     * Status values are written as the lowercase names in their SerialName, so PARTIAL becomes
     * "partial".
     */
    @Serializable
    enum class Status {
        @SerialName("success") SUCCESS,
        @SerialName("partial") PARTIAL,
        @SerialName("failure") FAILURE,
        /**
         * Like FAILURE, TIMEOUT makes hasPdf false.
         */
        @SerialName("timeout") TIMEOUT,
    }

    /** A PDF is available (status is success or partial). */
    val hasPdf: Boolean
        get() = status == Status.SUCCESS || status == Status.PARTIAL
}
