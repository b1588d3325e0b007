/*
 * Stores named secrets in one JSON file that maps each name to the base64 of its sealed bytes.
 * Every read and write reparses the whole file through values(), and each write rewrites the whole
 * file. The synchronized methods keep one instance's read-modify-write steps from interleaving.
 * Failures surface as null or false, not exceptions.
 */
package com.bradania.latex.desktop

import com.bradania.latex.core.posixMode
import com.bradania.latex.core.posixPermissions
import com.bradania.latex.core.writeWhole
import java.io.File
import java.nio.file.attribute.FileAttribute
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Persist a secret as a file sealed by [sealer]: passwords stored as JSON, each
 * value base64-encoded only for the JSON format. Never stored in clear text.
 */
class SealedFile(
    private val file: File,
    private val sealer: Sealer,
) : Vault {
    @Synchronized
    override fun read(name: String): String? {
        val sealed = values()[name] ?: return null
        return runCatching {
            // A value that fails base64 decoding or unsealing reads as absent.
            sealer.open(java.util.Base64.getDecoder().decode(sealed))
                .decodeToString()
        }.getOrNull()
    }

    @Synchronized
    override fun write(
        name: String,
        value: String?,
    ): Boolean =
        runCatching {
            val values = values().toMutableMap()
            if (value == null) {
                // Removing an absent name succeeds without touching the file.
                if (values.remove(name) == null) return@runCatching true
            } else {
                values[name] =
                    java.util.Base64.getEncoder().encodeToString(
                        sealer.seal(value.encodeToByteArray()),
                    )
            }
            file.absoluteFile.parentFile?.mkdirs()
            // Owner-only read and write applies only where POSIX permissions are supported.
            val attributes: Array<FileAttribute<*>> =
                if (posixPermissions()) arrayOf(posixMode("rw-------"))
                else emptyArray()

            writeWhole(
                file,
                JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString(),
                attributes,
            )
        }.isSuccess

    private fun values(): Map<String, String> =
        runCatching {
            // A missing or malformed file reads as empty, so the next write replaces its content.
            Json.parseToJsonElement(file.readText()).jsonObject.mapValues { (_, value) ->
                value.jsonPrimitive.content
            }
        }.getOrDefault(emptyMap())
}
