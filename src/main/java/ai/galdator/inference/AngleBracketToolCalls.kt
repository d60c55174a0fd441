package ai.galdator.inference

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Recovers tool calls a model wrote as `<tool_call>{"name":…,"arguments":{…}}</tool_call>` text
 * instead of through the native tool channel.
 */
object AngleBracketToolCalls {
    private val block = Regex("""<tool_call>([\s\S]*?)(?:</tool_call>|$)""")

    /**
     * Every block in answer order: index -> recovered call. A block whose JSON names no tool is
     * matched to the tool whose parameters it carries; a call to an unknown tool, or one missing a
     * required parameter, is left out.
     */
    fun parse(content: String, tools: List<RecoveryToolSpec>): Map<Int, ToolCallState> {
        val calls = LinkedHashMap<Int, ToolCallState>()
        for (match in block.findAll(content)) {
            val obj = runCatching { Json.parseToJsonElement(match.groupValues[1].trim()) as? JsonObject }
                .getOrNull() ?: continue
            val named = (obj["name"] as? JsonPrimitive)?.contentOrNull
            // Arguments come as an object, as a JSON string holding one, or (unnamed) as the block itself.
            val args = when (val raw = obj["arguments"] ?: obj["parameters"]) {
                is JsonObject -> raw
                is JsonPrimitive -> runCatching { Json.parseToJsonElement(raw.content) as? JsonObject }.getOrNull()
                else -> if (named == null) obj else JsonObject(emptyMap())
            } ?: continue
            val spec = if (named != null) tools.firstOrNull { it.name == named }
            else tools.firstOrNull { spec -> args.keys.isNotEmpty() && spec.paramNames.containsAll(args.keys) }
            if (spec == null || !args.keys.containsAll(spec.requiredParams)) continue
            val index = calls.size
            calls[index] = ToolCallState("text_tool_$index", spec.name, args.toString())
        }
        return calls
    }
}
