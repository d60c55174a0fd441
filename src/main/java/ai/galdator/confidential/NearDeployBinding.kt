/*
 * Small helpers that take SHA-256 and SHA-384 digests of bytes and read a JSON field as a string.
 */
package ai.galdator.confidential

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun sha256(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun sha384(bytes: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA-384").digest(bytes)

/**
 * Null when the key is missing, the value is not a primitive, or the value is JSON null.
 */
internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
