/*
 * Turns a kotlinx JsonElement tree into one deterministic string. encode starts a single
 * StringBuilder that write fills recursively, and quote escapes every key and string value into
 * it. Object members come out in sorted key order, so trees that differ only in member order
 * encode the same. Number and boolean primitives are written as their literal token text.
 */
package ai.galdator.confidential

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A single canonical JSON encoding: object keys sorted recursively, compact (no whitespace),
 * scalars written as their literal token.
 */
object CanonicalJson {

    /** Encodes [e] as the canonical compact, key-sorted string. */
    fun encode(e: JsonElement): String = buildString { write(e, this) }

    private fun write(element: JsonElement, out: StringBuilder) {
        when (element) {
            is JsonNull -> out.append("null")
            is JsonObject -> {
                out.append('{')
                // String.sorted uses UTF-16 code-unit order, so "B" sorts before "a" because 0x42
                // is less than 0x61.
                element.keys.sorted().forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    quote(key, out)
                    out.append(':')
                    write(element.getValue(key), out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                // Array elements keep their given order; only object keys are reordered.
                element.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            is JsonPrimitive -> {
                // isString keeps a string "true" quoted while the boolean true is written bare.
                if (element.isString) {
                    quote(element.content, out)
                } else {
                    // Numbers and booleans are kept as their literal token.
                    out.append(element.content)
                }
            }
        }
    }

    private fun quote(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\u000C' -> out.append("\\f")
                '\b' -> out.append("\\b")
                else -> if (c.code < 0x20) out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }
}
