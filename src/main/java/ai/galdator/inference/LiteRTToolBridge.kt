package ai.galdator.inference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Adapts Galdator's tools onto LiteRT-LM's auto-execute system, and caps how many tool calls one
 * turn may make.
 */
class LiteRTToolBridge(
    private val registry: LiteRTToolRegistry = LiteRTToolRegistry.shared,
) {
    /** Tool calls allowed per turn before the model is told to answer. */
    val maxToolRounds: Int = 2

    /** Tool calls made in the current turn; reset by [bridged]. */
    private var roundsUsed = 0

    /** Schemas advertised to the model, by tool name. */
    private val schemaCache = HashMap<String, JsonObject>()

    private val lock = Any()

    /**
     * Wraps [tools] for one turn. Only [BRIDGED_TOOL_NAME] is bridged; any other tool is reported
     * through [warn] and left out. Each bridged tool is registered in [registry] with
     * [onStarted]/[onExecuted], and its call goes through [execute].
     */
    fun bridged(
        tools: List<Tool>,
        onStarted: (name: String, argumentsJson: String) -> Unit = { _, _ -> },
        onExecuted: (name: String, argumentsJson: String, resultJson: String) -> Unit,
        warn: (String) -> Unit = {},
    ): List<BridgedTool> {
        // Each turn starts with a fresh count: with maxToolRounds = 2, calls one and two run, and
        // the third sees roundsUsed = 3 and gets the limit message.
        synchronized(lock) { roundsUsed = 0 }
        return buildList {
            for (tool in tools) {
                if (tool.name != BRIDGED_TOOL_NAME) {
                    warn("[litert] no bridge for tool '${tool.name}' — it will not be offered")
                    continue
                }
                // Cached before descriptionJson below reads it; otherwise the advertised JSON
                // would lack "parameters".
                synchronized(lock) { schemaCache[tool.name] = GenerationEngine.flattenedToolSchema(tool) }
                // A registration with the same name replaces the previous turn's callbacks in the
                // registry.
                registry.register(
                    LiteRTToolRegistry.Registration(
                        tool = tool,
                        onStarted = onStarted,
                        onExecuted = onExecuted,
                    ),
                    tool.name,
                )
                add(
                    BridgedTool(
                        name = tool.name,
                        descriptionJson = descriptionJson(tool.name, tool.description),
                        execute = { json -> execute(tool.name, json) },
                    ),
                )
            }
        }
    }

    /**
     * Looks the tool up in [registry] and runs it, unless the turn has already used
     * [maxToolRounds] calls.
     */
    suspend fun execute(name: String, argumentsJson: String): String {
        val registration = registry.registration(name)
            ?: return "[Tool '$name' not found]"

        val overCap = synchronized(lock) {
            // Counted before the cap check, so rejected calls keep counting; unknown names return
            // above and are never counted.
            roundsUsed += 1
            roundsUsed > maxToolRounds
        }
        if (overCap) {
            // Stated as a directive so the model answers instead of searching again.
            return "[Search limit reached. Answer the user now, using the results you already " +
                "have.]"
        }

        // Callbacks fire only for calls under the cap. onExecuted also receives failure messages,
        // since runTool turns any Exception into a result.
        registration.onStarted(name, argumentsJson)
        val result = runTool(registration.tool, argumentsJson)
        registration.onExecuted(name, argumentsJson, result)
        return result
    }

    /** Runs [tool] with its arguments coerced to the tool's schema; a failure becomes a message. */
    private suspend fun runTool(tool: Tool, argumentsJson: String): String {
        val schema = GenerationEngine.toolSchemaJson(tool)
        // With no schema, or when coercion yields null, the raw arguments are passed on.
        val safeJson = if (schema == null) argumentsJson
            else GenerationEngine.coerceArgsToSchema(argumentsJson, schema) ?: argumentsJson
        return try {
            tool.execute(safeJson)
        } catch (e: Exception) {
            "[Tool call failed: ${e.message ?: e}]"
        }
    }

    /** The `{"type":"function","function":{…}}` JSON advertised for a tool, with its cached
     *  parameters schema when there is one. */
    fun descriptionJson(name: String, description: String): String {
        val envelope = synchronized(lock) { schemaCache[name] }
        return buildJsonObject {
            put("name", JsonPrimitive(name))
            put("description", JsonPrimitive(description))
            // Without a cached schema the "parameters" key is left out rather than sent empty.
            if (envelope != null) {
                put("parameters", envelope)
            }
        }.let { function ->
            Json.encodeToString(JsonObject.serializer(), buildJsonObject {
                put("type", JsonPrimitive("function"))
                put("function", function)
            })
        }
    }

    companion object {
        /** The one tool that is bridged. */
        const val BRIDGED_TOOL_NAME: String = "web_search"

        /**
         * Strips the `{"type":"function","function":{…}}` wrapper, returning the inner object, or
         * the whole object when there is no wrapper.
         */
        fun flatDescription(envelopeJson: String): String {
            val parsed = Json.parseToJsonElement(envelopeJson).jsonObject
            // A "function" value that is not an object makes jsonObject throw.
            val flat = parsed["function"]?.jsonObject ?: parsed
            return Json.encodeToString(JsonObject.serializer(), flat)
        }
    }
}
