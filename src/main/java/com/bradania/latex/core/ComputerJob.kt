package com.bradania.latex.core

import kotlinx.serialization.KSerializer

/**
 * How a reply from the other half is met.  Every service answers in the same shape:
 * a `version` and, when it cannot do its job, an `error` naming what happened.
 */
object ComputerJob {
    const val NO_ENGINE = "no_engine"
    const val REFUSED = "refused"
    const val FAILED = "failed"
    const val VERSION = "version"
    const val UNREADABLE = "unreadable"

    /** The version check for every Response: decode or refuse. */
    internal fun <R : Response> reply(data: ByteArray, serializer: KSerializer<R>): R {
        val r = runCatching {
            wireJson.decodeFromString(serializer, data.decodeToString())
        }.getOrElse { throw ComputerError.Job(FAILED) }
        // The version is checked before the error field, so a reply of another version reports
        // VERSION even if it names an error.
        if (r.version != 1) throw ComputerError.Job(VERSION)
        r.error?.let { throw ComputerError.Job(it) }
        return r
    }

    /** What every service's reply shares: a version, and a reason it did not work. */
    internal interface Response {
        val version: Int
        val error: String?
    }
}
