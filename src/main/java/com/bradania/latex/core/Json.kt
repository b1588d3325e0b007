package com.bradania.latex.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The shared JSON configuration. Unknown keys are ignored and nulls
 * are not written out.
 */
public val json: Json = Json {
    ignoreUnknownKeys = true
    // Null properties are left out when encoding, and missing keys decode as null.
    explicitNulls = false
}

/**
 * The configuration for bodies sent to the API. Unlike [json] it
 * writes default values out.
 */
public val wireJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Properties equal to their default are still written.
    encodeDefaults = true
}

/** JSON that ignores unknown keys and otherwise keeps the defaults. */
public val tolerantJson: Json = Json { ignoreUnknownKeys = true }

/** Parses [text] as a JSON object, or null when it is anything else. */
public fun jsonObjectOf(text: String): JsonObject? =
    runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()

/**
 * Malformed UTF-8 becomes replacement characters rather than an error.
 */
public fun jsonObjectOf(data: ByteArray): JsonObject? = jsonObjectOf(data.decodeToString())

/**
 * Only quoted values count: 5 and null both give null here.
 */
public fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A quoted "5", a fraction, or a number outside Int range gives null.
 */
public fun JsonObject.int(key: String): Int? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull

/**
 * The code an error body reports, under either of two shapes:
 * `{"error":{"code":…}}`, or a bare `"error"` string. The fallback is
 * the status itself.
 */
public fun errorCode(answer: JsonObject?, status: Int): String {
    // For example, {"error":{"code":"x"}} gives "x", {"error":"y"} gives "y", and a null body with
    // status 500 gives "http_500".
    val error = answer?.get("error")
    (error as? JsonObject)?.string("code")?.let { return it }
    (error as? JsonPrimitive)?.takeIf { it.isString }?.let { return it.content }
    return "http_$status"
}

/**
 * Parses an ISO instant, absent for a missing or malformed value.
 */
public fun instantOf(text: String?): Instant? =
    text?.let { runCatching { Instant.parse(it) }.getOrNull() }

/**
 * Renders an instant as an ISO-8601 time, always with three fractional
 * digits and always in UTC.
 */
public fun isoText(instant: Instant): String = isoMillis.format(instant)

/**
 * Sub-millisecond digits are dropped: 12:00:00.123456Z renders as 12:00:00.123Z.
 */
private val isoMillis: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
