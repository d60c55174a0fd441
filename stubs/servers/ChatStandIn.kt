// STAND-IN, not part of the app: an OpenAI-compatible chat API (GET /v1/models, POST
// /v1/chat/completions as SSE or one JSON body) whose replies are computed from the messages it gets.
package ai.galdator.stubs

import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The OpenAI role: both routes behind the bearer key, when the server was given one. */
class OpenAiStandIn(private val settings: Settings) {
    fun handle(call: Call) {
        val key = settings.apiKey
        val sent = call.header("Authorization")?.removePrefix("Bearer ")?.trim()
        if (key != null && sent != key) {
            val message = if (sent.isNullOrEmpty()) "You didn't provide an API key. Provide it in the Authorization header (Bearer auth)."
                else "Incorrect API key provided: ${sent.take(3)}…${sent.takeLast(2)}."
            return call.json(401, StandInServers.error(message, extra = mapOf("code" to JsonPrimitive("invalid_api_key"))))
        }
        when {
            call.method == "GET" && call.path == "/v1/models" -> call.json(200, StandInChat.modelList(settings.models, "stand-in"))
            call.method == "POST" && call.path == "/v1/chat/completions" -> StandInChat.complete(call, settings, settings.models)
            else -> call.json(404, StandInServers.error("Unknown request URL: ${call.method} ${call.path}."))
        }
    }
}

/** A computed reply: visible text, optional reasoning, optional tool call (name, arguments JSON). */
class Reply(val content: String, val reasoning: String? = null, val toolCall: Pair<String, String>? = null)

object StandInChat {
    private val ids = AtomicInteger()
    private val searchAsked = Regex("""\b(search|look (it )?up|find online|google)""", RegexOption.IGNORE_CASE)
    private val sourceBlock = Regex("""<url>(.*?)</url>\s*<title>(.*?)</title>(?:\s*<published>.*?</published>)?\s*<content>(.*?)</content>""", RegexOption.DOT_MATCHES_ALL)

    fun modelList(ids: List<String>, ownedBy: String) = buildJsonObject {
        put("object", "list")
        putJsonArray("data") {
            ids.forEach { addJsonObject { put("id", it); put("object", "model"); put("created", 1_700_000_000); put("owned_by", ownedBy) } }
        }
    }

    fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

    /** Text of a message: its string content, or its text parts joined. */
    fun textOf(message: JsonObject): String = when (val c = message["content"]) {
        is JsonPrimitive -> c.content.takeIf { c.isString } ?: ""
        is JsonArray -> c.mapNotNull { (it as? JsonObject)?.takeIf { p -> p.str("type") == "text" }?.str("text") }.joinToString("\n")
        else -> ""
    }

    /** The data-URL images of a message as "mime (N bytes)". */
    private fun imagesOf(message: JsonObject): List<String> = (message["content"] as? JsonArray).orEmpty().mapNotNull { part ->
        val url = ((part as? JsonObject)?.get("image_url") as? JsonObject)?.str("url") ?: return@mapNotNull null
        val data = url.substringAfter("base64,", "")
        val bytes = runCatching { Base64.getDecoder().decode(data).size }.getOrDefault(0)
        "${url.substringAfter("data:").substringBefore(';')} ($bytes bytes)"
    }

    /** The reasoning effort the request asks for, from any of the three field shapes. */
    private fun effortOf(req: JsonObject): String? =
        req.str("reasoning_effort")
            ?: (req["reasoning"] as? JsonObject)?.str("effort")
            ?: ((req["chat_template_kwargs"] as? JsonObject)?.get("enable_thinking") as? JsonPrimitive)?.booleanOrNull?.takeIf { it }?.let { "on" }

    /**
     * The reply to a chat: when tools are offered and the user spoke last asking for one, a call
     * of it with the user's words — the tool whose name they write (as is, or with `_` as spaces),
     * else the first tool when they ask to search or look something up ("search", "look it up",
     * "find online", "google"); a cited answer when the last message is a tool result (or carries
     * search results); else the user's words back with the turn number.
     */
    fun compose(req: JsonObject, messages: List<JsonObject>): Reply {
        val last = messages.last()
        val role = last.str("role")
        val text = textOf(last)
        val turn = messages.count { it.str("role") == "user" }
        val reasoning = effortOf(req)?.let { "thinking ($it) about: ${words(text).take(12).joinToString(" ")}" }
        val sources = sourceBlock.findAll(text).toList()
        if (role == "tool" || sources.isNotEmpty()) {
            val cited = sources.take(3).joinToString(" ") { m ->
                "[${m.groupValues[2].trim()}](${m.groupValues[1].trim()}): ${words(m.groupValues[3]).take(20).joinToString(" ")}"
            }
            return Reply(if (sources.isEmpty()) "The tool result says: ${words(text).take(40).joinToString(" ")}" else "According to $cited", reasoning)
        }
        val fns = (req["tools"] as? JsonArray).orEmpty().map { (it as JsonObject)["function"] as JsonObject }
        val fn = fns.firstOrNull { f -> f.str("name").orEmpty().let { it.isNotEmpty() && (text.contains(it, true) || text.contains(it.replace('_', ' '), true)) } }
            ?: fns.firstOrNull()?.takeIf { searchAsked.containsMatchIn(text) }
        if (role == "user" && fn != null && req.str("tool_choice") != "none") {
            val params = fn["parameters"] as? JsonObject
            val arg = (params?.get("required") as? JsonArray)?.firstOrNull()?.jsonPrimitive?.content
                ?: (params?.get("properties") as? JsonObject)?.keys?.firstOrNull() ?: "input"
            return Reply("", reasoning, fn.str("name").orEmpty() to buildJsonObject { put(arg, text) }.toString())
        }
        val images = imagesOf(last)
        val seen = if (images.isEmpty()) "" else " I see ${images.size} image(s): ${images.joinToString(", ")}."
        return Reply("Turn $turn: you said \"$text\".$seen", reasoning)
    }

    /**
     * Answers a chat-completions request for one of [models]: 400 for a bad body or a refused
     * field, 404 for an unknown model, else the [compose]d reply streamed as SSE (unless
     * `stream` is false). [onModel] hears which model answered.
     */
    fun complete(
        call: Call, settings: Settings, models: List<String>, onModel: (String) -> Unit = {},
        compose: (JsonObject, List<JsonObject>) -> Reply = ::compose,
    ) {
        val req = call.jsonBody() ?: return call.json(400, StandInServers.error("We could not parse the JSON body of your request."))
        val messages = (req["messages"] as? JsonArray)?.mapNotNull { it as? JsonObject }
        if (messages.isNullOrEmpty()) return call.json(400, StandInServers.error("'messages' must be a non-empty array.", extra = mapOf("param" to JsonPrimitive("messages"))))
        for (field in settings.refusedFields) {
            val value = req[field] ?: continue
            val named = (value as? JsonObject)?.keys?.firstOrNull()?.let { "$field.$it" } ?: field
            return call.json(400, StandInServers.error("Unrecognized request argument supplied: $named", extra = mapOf("param" to JsonPrimitive(named))))
        }
        val model = req.str("model").orEmpty()
        if (models.none { it.equals(model, ignoreCase = true) }) {
            return call.json(404, StandInServers.error("The model `$model` does not exist or you do not have access to it.",
                extra = mapOf("code" to JsonPrimitive("model_not_found"))))
        }
        onModel(model)
        val reply = compose(req, messages)
        // max_tokens caps the reply's words; a cut reply finishes with "length".
        val cap = (req["max_completion_tokens"] ?: req["max_tokens"])?.jsonPrimitive?.intOrNull
        val all = words(reply.content)
        val content = if (cap != null && all.size > cap) all.take(cap).joinToString(" ") else reply.content
        val finish = when {
            reply.toolCall != null -> "tool_calls"
            cap != null && all.size > cap -> "length"
            else -> "stop"
        }
        val promptTokens = messages.sumOf { words(textOf(it)).size }
        val completionTokens = words(content).size + words(reply.reasoning.orEmpty()).size + words(reply.toolCall?.second.orEmpty()).size
        val usage = buildJsonObject {
            put("prompt_tokens", promptTokens); put("completion_tokens", completionTokens); put("total_tokens", promptTokens + completionTokens)
        }
        val id = "chatcmpl-stand-in-${ids.incrementAndGet()}"
        val callId = "call_${ids.get()}"
        fun toolCalls(arguments: String, head: Boolean) = buildJsonArray {
            addJsonObject {
                put("index", 0)
                if (head) { put("id", callId); put("type", "function") }
                putJsonObject("function") { if (head) put("name", reply.toolCall!!.first); put("arguments", arguments) }
            }
        }
        if ((req["stream"] as? JsonPrimitive)?.booleanOrNull == false) {
            return call.json(200, buildJsonObject {
                put("id", id); put("object", "chat.completion"); put("created", System.currentTimeMillis() / 1000); put("model", model)
                putJsonArray("choices") {
                    addJsonObject {
                        put("index", 0)
                        putJsonObject("message") {
                            put("role", "assistant"); put("content", content)
                            reply.reasoning?.let { put("reasoning_content", it) }
                            reply.toolCall?.let { put("tool_calls", toolCalls(it.second, head = true)) }
                        }
                        put("finish_reason", finish)
                    }
                }
                put("usage", usage)
            })
        }
        call.startStream("text/event-stream")
        fun chunk(delta: JsonObject, finishReason: String? = null, withUsage: Boolean = false) {
            val frame = buildJsonObject {
                put("id", id); put("object", "chat.completion.chunk"); put("created", System.currentTimeMillis() / 1000); put("model", model)
                putJsonArray("choices") {
                    addJsonObject { put("index", 0); put("delta", delta); put("finish_reason", finishReason?.let(::JsonPrimitive) ?: JsonNull) }
                }
                if (withUsage) put("usage", usage)
            }
            call.write("data: $frame\n\n")
            if (settings.chunkDelayMs > 0) Thread.sleep(settings.chunkDelayMs)
        }
        fun pieces(text: String) = Regex("\\s*\\S+").findAll(text).map { it.value }
        chunk(buildJsonObject { put("role", "assistant"); put("content", "") })
        reply.reasoning?.let { pieces(it).forEach { p -> chunk(buildJsonObject { put("reasoning_content", p) }) } }
        pieces(content).forEach { chunk(buildJsonObject { put("content", it) }) }
        reply.toolCall?.let { (_, args) ->
            chunk(buildJsonObject { put("tool_calls", toolCalls("", head = true)) })
            args.chunked((args.length + 1) / 2).forEach { chunk(buildJsonObject { put("tool_calls", toolCalls(it, head = false)) }) }
        }
        if (settings.endWithoutDone) return
        chunk(JsonObject(emptyMap()), finish, withUsage = true)
        call.write("data: [DONE]\n\n")
    }
}

private fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()
