package ai.galdator.inference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers for the tool-call debug view.
 * Pure functions over the wire strings a [ToolCallRecord] already carries.
 */
object ToolCallDebugFormat {

    private val pretty = Json { prettyPrint = true }

    /**
     * Only double-quoted runs of 64 or more lowercase hex digits match, so uppercase hex and
     * shorter strings are left alone. For example, a 64-char run becomes its first 8 and last 8
     * chars around "…", tagged "(32 bytes, encrypted)".
     */
    private val HEX_BLOB = Regex("\"[0-9a-f]{64,}\"")

    /**
     * Null both for unparseable text and for valid JSON that is not an object (an array or a bare
     * value), so callers fall back to the raw string.
     */
    private fun parseObject(arguments: String): JsonObject? = runCatching {
        Json.parseToJsonElement(arguments) as? JsonObject
    }.getOrNull()

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Only unquoted numbers count. A quoted "40" or a fraction such as 20.5 yields null.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()

    /**
     * Compact one-line signature for a tool call. For `web_search` it is the tool
     * name plus the non-default `freshness` / `contextThresholdMode` / `count`
     * args, and the source count when a `result` yields sources.
     * E.g. `web_search · fresh:pw · mode:strict · n:40 -> 24`.
     * Other tools with a single string argument read `name("value")`; everything
     * else keeps the full `name(json)` form.
     */
    fun toolCallSignature(name: String, arguments: String, result: String = ""): String {
        val obj = parseObject(arguments) ?: return "$name($arguments)"
        if (name == "web_search") {
            val parts = mutableListOf<String>(name)
            obj.string("freshness")?.let { parts += "fresh:$it" }
            obj.string("contextThresholdMode")
                ?.takeIf { it != "balanced" }
                ?.let { parts += "mode:$it" }
            // A count of 20 is left out as the default. A count of 40 shows as "n:40".
            obj.int("count")?.takeIf { it != 20 }
                ?.let { parts += "n:$it" }
            val sources = BraveWebSearchTool.parseSources(result).size
            val sig = parts.joinToString(" · ")
            return if (sources > 0) "$sig -> $sources" else sig
        }
        // The shorthand applies only when the single value is a string. `{"n":3}` keeps the full
        // `name(json)` form.
        if (obj.size == 1) {
            (obj.values.first() as? JsonPrimitive)?.takeIf { it.isString }?.let {
                return "$name(\"${it.content}\")"
            }
        }
        return "$name($arguments)"
    }

    /**
     * A tool call's short primary detail: for `web_search` the quoted `query`
     * from a parseable args object, otherwise the raw `arguments` string.
     * Null for other tools or empty arguments.
     */
    fun toolCallSubtitle(name: String, arguments: String): String? {
        if (name != "web_search") return null
        // A parseable object without a string `query` falls back to the raw arguments.
        parseObject(arguments)?.string("query")?.let { return "\"$it\"" }
        return arguments.ifEmpty { null }
    }

    /**
     * The sources parsed from [result], rendered as a pretty JSON object of the
     * shape `{"grounding":{"generic":[…]}}` with `{"snippet","title","url"}` per item.
     * Null when the result carries no sources.
     */
    fun sourcesJSONString(result: String): String? {
        val sources = BraveWebSearchTool.parseSources(result)
        if (sources.isEmpty()) return null
        val array = JsonArray(
            sources.map { s ->
                JsonObject(
                    sortedMapOf(
                        "snippet" to JsonPrimitive(s.snippet),
                        "title" to JsonPrimitive(s.title),
                        "url" to JsonPrimitive(s.url),
                    ),
                )
            },
        )
        return pretty.encodeToString(
            JsonElement.serializer(),
            JsonObject(mapOf("grounding" to JsonObject(mapOf("generic" to array)))),
        )
    }

    /**
     * Pretty-print a compact JSON string with keys sorted at every level.
     * Degrades to the input (and never throws) for non-JSON payloads.
     */
    fun prettyJSONString(string: String): String = runCatching {
        // Any parse or encode failure returns the input unchanged.
        pretty.encodeToString(
            JsonElement.serializer(),
            sortKeys(Json.parseToJsonElement(string)),
        )
    }.getOrDefault(string)

    /**
     * Recurses so objects nested inside arrays are sorted too. Array element order is kept.
     */
    private fun sortKeys(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.entries.sortedBy { it.key }.associate { it.key to sortKeys(it.value) })
        is JsonArray -> JsonArray(e.map { sortKeys(it) })
        else -> e
    }

    /**
     * Readability compaction of a request body for the debug view: quoted
     * lowercase-hex strings of 64 or more chars collapse to a head…tail teaser
     * plus their decoded byte count. Ordinary message text is untouched.
     */
    fun compactRequestBody(json: String): String = HEX_BLOB.replace(json) { m ->
        val s = m.value.drop(1).dropLast(1)
        "\"${s.take(8)}…${s.takeLast(8)}\" (${s.length / 2} bytes, encrypted)"
    }
}
