package ai.galdator.inference

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Reads an OpenAI-compatible `text/event-stream` reply: text is fed in as it arrives, complete
 * events (ended by a blank line) come back as [SseEvent]s, and the stream's id, usage and tool
 * calls are gathered on the way.
 *
 * With a decryptor, `content`, the reasoning fields and tool-call arguments arrive as ciphertext;
 * a value that fails to decrypt sets [decryptFailed] and keeps a short [decryptFailureSample].
 */
internal class SseStreamParser {
    private val json = Json { ignoreUnknownKeys = true }

    /** Text of the current line not yet ended by a newline. */
    private val pending = StringBuilder()

    /** `data:` lines of the event being read. */
    private val data = ArrayList<String>()

    var sawDone = false
        private set
    var decryptFailed = false
        private set
    var decryptFailureSample: String? = null
        private set

    /** The provider's completion id, from the first chunk that carries one. */
    var chatCompletionId: String? = null
    var completionTokens: Int? = null
    var promptTokens: Int? = null
        private set
    var cachedPromptTokens: Int? = null
        private set

    /** Arrival of the first delta of any kind, and of the first non-empty answer text. */
    var firstDeltaAt: Instant? = null
        private set
    var firstVisibleAt: Instant? = null
        private set

    private val calls = LinkedHashMap<Int, ToolCallState>()

    /** The streamed tool calls reassembled so far, by index. */
    val toolCalls: Map<Int, ToolCallState> get() = calls

    fun consume(text: String, decrypt: ((String) -> String?)?): List<SseEvent> {
        val events = ArrayList<SseEvent>()
        for (ch in text) {
            if (ch != '\n') {
                pending.append(ch)
                continue
            }
            val line = pending.toString().removeSuffix("\r")
            pending.clear()
            when {
                line.isEmpty() -> dispatch(decrypt, events)
                line.startsWith("data:") -> data += line.removePrefix("data:").removePrefix(" ")
                // Comments (":") and the event, id and retry fields carry nothing the chat reads.
                else -> Unit
            }
        }
        return events
    }

    private fun dispatch(decrypt: ((String) -> String?)?, events: MutableList<SseEvent>) {
        if (data.isEmpty()) return
        val payload = data.joinToString("\n")
        data.clear()
        if (payload.trim() == "[DONE]") {
            sawDone = true
            events += SseEvent.Done
            return
        }
        val chunk = runCatching { json.parseToJsonElement(payload) as? JsonObject }.getOrNull() ?: return
        (chunk["id"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
            ?.let { if (chatCompletionId == null) chatCompletionId = it }
        (chunk["usage"] as? JsonObject)?.let { usage ->
            (usage["prompt_tokens"] as? JsonPrimitive)?.intOrNull?.let { promptTokens = it }
            (usage["completion_tokens"] as? JsonPrimitive)?.intOrNull?.let { completionTokens = it }
            ((usage["prompt_tokens_details"] as? JsonObject)?.get("cached_tokens") as? JsonPrimitive)
                ?.intOrNull?.let { cachedPromptTokens = it }
        }
        val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject ?: return
        (choice["delta"] as? JsonObject)?.let { delta ->
            reasoningChunk(delta)?.let { (key, raw) ->
                open(decrypt, raw)?.takeIf { it.isNotEmpty() }?.let {
                    stamp(false)
                    events += SseEvent.Reasoning(key, it)
                }
            }
            (delta["content"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }?.let { raw ->
                open(decrypt, raw)?.takeIf { it.isNotEmpty() }?.let {
                    stamp(true)
                    events += SseEvent.Content(it)
                }
            }
            (delta["tool_calls"] as? JsonArray)?.forEachIndexed { position, element ->
                val call = element as? JsonObject ?: return@forEachIndexed
                val function = call["function"] as? JsonObject
                val fragment = SseEvent.ToolCallFragment(
                    (call["index"] as? JsonPrimitive)?.intOrNull ?: position,
                    (call["id"] as? JsonPrimitive)?.contentOrNull,
                    (function?.get("name") as? JsonPrimitive)?.contentOrNull,
                    (function?.get("arguments") as? JsonPrimitive)?.contentOrNull
                        ?.let { if (it.isEmpty()) it else open(decrypt, it) ?: return@forEachIndexed },
                )
                stamp(false)
                val current = calls[fragment.index] ?: ToolCallState()
                calls[fragment.index] = current.copy(
                    id = fragment.id?.takeIf { it.isNotEmpty() } ?: current.id,
                    name = current.name + fragment.name.orEmpty(),
                    arguments = current.arguments + fragment.argumentsDelta.orEmpty(),
                )
                events += fragment
            }
        }
        (choice["finish_reason"] as? JsonPrimitive)?.contentOrNull?.let { events += SseEvent.Finish(it) }
    }

    /** The plaintext of a field: as is without a decryptor; null when it fails to decrypt. */
    private fun open(decrypt: ((String) -> String?)?, raw: String): String? {
        if (decrypt == null) return raw
        return decrypt(raw) ?: run {
            decryptFailed = true
            if (decryptFailureSample == null) decryptFailureSample = raw.take(SAMPLE_CHARS)
            null
        }
    }

    private fun stamp(visible: Boolean) {
        val now = Instant.now()
        if (firstDeltaAt == null) firstDeltaAt = now
        if (visible && firstVisibleAt == null) firstVisibleAt = now
    }

    companion object {
        /** How much of an undecryptable value is kept for the error report. */
        const val SAMPLE_CHARS = 80

        /** The reasoning field providers stream beside `content`, under the names they use. */
        private val REASONING_KEYS = listOf("reasoning_content", "reasoning")

        /** The first non-empty reasoning text of a delta or message, with the field it came in. */
        fun reasoningChunk(obj: JsonObject): Pair<String, String>? =
            REASONING_KEYS.firstNotNullOfOrNull { key ->
                (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotEmpty() }?.let { key to it }
            }
    }
}
