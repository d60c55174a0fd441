package ai.galdator.inference

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Whether the resident model can serve a turn: always when it has vision, otherwise only when
 * the turn does not want vision.
 */
fun residentServes(residentVision: Boolean, wantsVision: Boolean): Boolean =
    residentVision || !wantsVision

/**
 * One conversational turn through the device's own LiteRT-LM engine.
 *
 * The engine is taken from [cache] and released after every turn, under [gate], so only
 * one local generation runs at a time.
 *
 * Tool calls complete inside the engine: the [LiteRTToolBridge] executes them and hands
 * the results back. Interactive surfaces get the search queries, the sources and the end
 * of each call over [events], fed by the bridge's callbacks.
 *
 * `onPartial` delivers only displayable answer text: inline thought channels are
 * filtered out of the stream, and text that may open a reasoning block is held back.
 *
 * The window (`contextTokens`, read back from the opened engine) holds the transcript,
 * the system prompt, the tool schemas and the answer together. History is trimmed
 * newest-first so that an answer reserve stays free, and a prompt that leaves no room
 * for even a short answer is refused before generation.
 */
class LiteRTTransport(
    private val modelPath: String,
    private val estimatedSizeMB: Int,
    private val contextTokens: Int = DEFAULT_CONTEXT_TOKENS,
    private val cache: LocalEngineCache,
    private val bridge: LiteRTToolBridge = LiteRTToolBridge(),
    private val gate: LocalGenerationGate = LocalGenerationGate.shared,
    private val events: StreamCallbacks? = null,
    /** The headroom the engine cache is asked to leave when it loads a model. */
    private val headroomMB: Int = 512,
    private val maxTokens: Int = ANSWER_RESERVE_TOKENS,
    private val thinking: Boolean = false,
    /** The backend named in the report when the engine does not name one. */
    private val backendLabel: String = "gpu",
    /** Passed to the engine cache when the text model is loaded. */
    private val requireNpu: Boolean = false,
    /** The vision-capable sibling model, loaded in place of [modelPath]
     *  for a turn that carries images; its window is fixed at 8192 tokens. */
    private val imageModelPath: String? = null,
    /** The image model's size, used for its load when [visionLoadMB] is not set. */
    private val imageSizeMB: Int = estimatedSizeMB,
    /** The memory a model needs to load with its vision buffers, preferred over
     *  the file sizes on a turn that carries images. */
    private val visionLoadMB: Int? = null,
    private val modelName: String = "this model",
    /** Fired around an image turn's engine hold: true before the load, false
     *  after the turn settles. */
    private val onImageTurn: (Boolean) -> Unit = {},
    private val log: (String) -> Unit = {},
) : GenerationTransport {
    override suspend fun runTurn(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
        onPartial: (String) -> Unit,
    ): TurnResult = gate.withTurn {
        try {
            turn(messages, includeTools, tools, onPartial)
        } finally {
            // This runs inside the gate on success and on failure alike, so the engine is released
            // before the next turn may begin.
            cache.afterTurn()
        }
    }

    private suspend fun turn(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
        onPartial: (String) -> Unit,
    ): TurnResult {
        val systemContent = messages
            .firstOrNull { it["role"] as? String == "system" }
            ?.get("content") as? String
        // An empty system message is passed to the engine as no system prompt.
        val system = systemContent?.takeIf { it.isNotEmpty() }
        val prompt = messages.lastOrNull()?.get("content")
        val promptText = textOf(prompt)
        val promptImages = imagesOf(prompt)
        // The last message is taken as the prompt whatever its role. With an empty list the prompt
        // text is "" and there is no history.
        val priorMessages = messages.dropLast(1).filterNot { it["role"] as? String == "system" }

        val hasImages = promptImages.isNotEmpty() ||
            priorMessages.any { imagesOf(it["content"]).isNotEmpty() }
        // With images but no image model, the text model is loaded with vision buffers instead,
        // sized by visionLoadMB when that is set.
        val useImageModel = hasImages && imageModelPath != null
        // The image model always runs at a fixed 8192-token window.
        val contextTokens = if (useImageModel) DEFAULT_CONTEXT_TOKENS else this.contextTokens
        // Released in the finally below, which every later throw reaches.
        if (hasImages) onImageTurn(true)
        try {

        val handle = try {
            if (useImageModel) cache.engine(
                imageModelPath!!,
                contextTokens,
                visionLoadMB ?: imageSizeMB,
                headroomMB,
                false,
                true,
            ) else cache.engine(
                modelPath,
                contextTokens,
                if (hasImages) visionLoadMB ?: estimatedSizeMB else estimatedSizeMB,
                headroomMB,
                requireNpu,
                hasImages,
            )
        } catch (e: LocalInferenceError.InsufficientMemory) {
            // A turn carrying images reports the refusal as an image-specific one.
            if (!hasImages) throw e
            // Only an image turn is rewritten. A text turn's memory refusal propagates unchanged.
            log("[litert] image turn refused: needs ${e.needMB} MB, " +
                    "${e.availableMB} MB available")
            throw LocalInferenceError.ImagesShortOfMemoryNow(modelName, e.needMB, e.availableMB)
        }

        // Size the reply against what the engine actually opened with, falling
        // back to the requested window when the engine reports none.
        val window = handle.contextTokens ?: contextTokens
        // On an 8192 window the reserve is 2730 (8192 / 3). From a 14400 window upward it is the
        // full 4800.
        val answerReserve = minOf(ANSWER_RESERVE_TOKENS, window / 3)
        // This can go negative on a large prompt; trimmedHistory then keeps no history at all.
        val available = window -
            estimatedTokens(system.orEmpty()) -
            estimatedTokens(promptText) -
            promptImages.size * VISION_TOKENS_PER_IMAGE -
            answerReserve
        val history = trimmedHistory(priorMessages, available, log)
        // Prior turns as (role, text, imageBytes) tuples; turns with neither
        // text nor images are dropped.
        val priorTurns = history
            .map { msg ->
                Triple(
                    role(msg["role"] as? String),
                    textOf(msg["content"]),
                    imagesOf(msg["content"]),
                )
            }
            .filter { it.second.isNotEmpty() || it.third.isNotEmpty() }
        // Both lists keep the same order and length, so index i in each describes the same turn.
        val priorHistory = priorTurns.map { it.first to it.second }
        val priorImages = priorTurns.map { it.third }

        val executed = ArrayList<ToolCallRecord>()
        val latencyRecords = ArrayList<TurnPhase>()
        // Tool latency is measured from the call's start callback to its result.
        var queryOpenedAt: Instant? = null
        // Tools are bridged only when offered and non-empty. Otherwise the engine gets none and
        // the tool cost below is 0.
        val liteRTBridge = if (includeTools && tools.isNotEmpty()) bridge.bridged(
            tools = tools,
            onStarted = { _, argsJson ->
                queryOpenedAt = Instant.now()
                val query = runCatching {
                    (Json.parseToJsonElement(argsJson) as? JsonObject)?.get("query") as? JsonPrimitive
                }.getOrNull()?.takeIf { it.isString }?.content
                if (!query.isNullOrEmpty()) {
                    events?.onQueriesFound(listOf(query))
                }
            },
            onExecuted = { name, args, result ->
                synchronized(executed) {
                    // Locked, as is the snapshot taken after streaming ends.
                    executed += ToolCallRecord(name, args, result)
                }
                val now = Instant.now()
                synchronized(latencyRecords) {
                    // This is null when no start callback came first. Overlapping calls all
                    // measure from the latest start, because queryOpenedAt is overwritten by each
                    // one.
                    latencyRecords += TurnPhase(
                        kind = TurnPhase.Kind.TOOL,
                        endedAt = now,
                        durationMilliseconds = queryOpenedAt?.let { Duration.between(it, now).toMillis() },
                        bytes = result.toByteArray().size,
                        tokens = TurnPhase.tokenEstimate(result.toByteArray().size),
                    )
                }
                // A web-search result carries its sources; report them to the surface.
                BraveWebSearchTool.parseSources(result).takeIf { it.isNotEmpty() }
                    ?.let { events?.onSourcesFound(it) }
                events?.onToolExecutionEnded()
            },
            warn = log,
        ) else emptyList()

        // Account for what the bridged tools' descriptions cost in the window too.
        val toolTokens = liteRTBridge.sumOf { estimatedTokens(it.descriptionJson) }
        val promptCost = estimatedTokens(system.orEmpty()) +
            estimatedTokens(promptText) +
            toolTokens + promptImages.size * VISION_TOKENS_PER_IMAGE
        // The check leaves out history, which was trimmed to fit, but counts the tool
        // descriptions, which the history budget never did. With a 8192 window a prompt costing
        // 7950 tokens is refused, since 7950 + 256 = 8206 exceeds 8192.
        if (promptCost + MIN_ANSWER_TOKENS > window) {
            log(
                "[litert] prompt of ~$promptCost tokens " +
                    "(tools ~$toolTokens) cannot fit a $window window"
            )
            throw LocalInferenceError.PromptTooLarge(promptCost, window, toolTokens)
        }

        // The thinking reserve lets reasoning use tokens without eating into the answer's own cap.
        val maxOutputTokens = if (thinking) maxTokens + THINKING_RESERVE_TOKENS else maxTokens
        val chunks = StringBuilder()
        val strippable = StreamingMarkupElision(enabled = true)
        var decodeStartedAt: Instant? = null
        var firstAnswerAt: Instant? = null
        var lastText = ""
        // Removes inline thought channels from the stream before display.
        val inlineThought = InlineThoughtFilter()
        // Forwards the displayable answer only: a prefix that may open a thought
        // block is held back, and an unchanged answer is not sent again.
        fun emitAnswerOnly() {
            val visible = strippable.visibleContent
            // Returning here keeps a partial tag from being shown and later retracted. The text
            // stays held back until a later chunk settles it.
            if (ThinkingContentParser.mayBeginOpener(visible)) return
            val answer = ThinkingContentParser.parse(visible).answer ?: return
            // Only the first non-empty answer sets this. Later partials leave it unchanged.
            if (answer.isNotEmpty() && firstAnswerAt == null) firstAnswerAt = Instant.now()
            // The full answer so far is sent each time, not a delta. An unchanged answer is
            // skipped.
            if (answer != lastText) {
                lastText = answer
                onPartial(answer)
            }
        }
        handle.stream(
            LocalConversationSpec(
                systemMessage = system,
                history = priorHistory,
                tools = liteRTBridge,
                userText = promptText,
                maxOutputTokens = maxOutputTokens,
                enableThinking = thinking,
                userImages = promptImages,
                historyImages = priorImages,
            )
        ) { chunk ->
            if (chunk.isEmpty()) return@stream
            // This is stamped on the first non-empty chunk, even when that chunk is thought rather
            // than answer.
            if (decodeStartedAt == null) decodeStartedAt = Instant.now()
            chunks.append(chunk)
            // The inline thought filter runs before the markup elision, so thought text never
            // reaches the answer stream.
            val visible = inlineThought.append(chunk)
            if (visible.isNotEmpty() && strippable.append(visible).isNotEmpty()) {
                emitAnswerOnly()
            }
            // Checked after the chunk is recorded. Throwing out of the callback is what ends the
            // stream when the caller's coroutine is cancelled.
            if (!coroutineContext.isActive) throw CancellationException()
        }
        // This flushes whatever the filters still hold, such as a thought that never closed, so
        // the last partial reflects the whole stream.
        inlineThought.finish().takeIf { it.isNotEmpty() }?.let { strippable.append(it) }
        if (strippable.finish().isNotEmpty()) emitAnswerOnly()
        val bench = handle.benchmark()
        bench?.let {
            log(
                "[litert] prefill=${it.prefillTokens}tok " +
                    "(${it.prefillTokensPerSecond.toInt()}tok/s) · " +
                    "decode=${it.decodeTokens}tok " +
                    "(${it.decodeTokensPerSecond.toInt()}tok/s)"
            )
        }
        val toolCalls = synchronized(executed) { executed.toList() }
        if (toolCalls.isNotEmpty()) {
            log("[litert] executed ${toolCalls.size} tool call(s)")
        }

        // The final answer and thinking are rebuilt from every raw chunk, independently of what
        // was forwarded through onPartial during streaming.
        val parsed = ThinkingContentParser.parse(strippingInlineThought(chunks.toString()))
        // This is only known when the engine gives a benchmark. The cap includes the thinking
        // reserve, e.g. 4800 + 2048 = 6848 decode tokens on a reasoning turn.
        val hitTokenCap = bench != null && bench.decodeTokens >= maxOutputTokens
        val answer = parsed.answer.orEmpty()
        // This shadows the constructor flag, which is why the configuration below reaches it
        // through this@LiteRTTransport.
        val thinking = parsed.thinking.orEmpty()
        if (hitTokenCap) {
            log(
                "[litert] the answer reached the $maxOutputTokens-token cap"
            )
        }
        // Keys for the conversation-log diagnostics panel.
        val configuration = buildMap {
            put("runtime", "LiteRT-LM")
            // imageModelPath is non-null here whenever useImageModel is true.
            put("model", File(if (useImageModel) imageModelPath else modelPath).name)
            put("backend", backendLabel)
            put("context-tokens", window.toString())
            put("tools-offered", if (includeTools) tools.size.toString() else "0")
            put("thinking", if (this@LiteRTTransport.thinking) "on" else "off")
            handle.lastConversation?.let { put("conversation", it) }
        }
        val sentTools = if (includeTools) tools else emptyList()
        val request = prettyRequest(messages, sentTools)
        val phases = synchronized(latencyRecords) { latencyRecords.toList() }
        val stats = bench?.let {
            LocalTurnStats(
                handle.backend ?: backendLabel,
                handle.speculative,
                it.prefillTokens,
                it.prefillTokensPerSecond,
            )
        }
        // No usage is given; token figures come from the
        // engine benchmark in localStats.
        return TurnResult(
            answer,
            thinking,
            emptyMap(),
            false,
            hitTokenCap,
            completionTokens = bench?.decodeTokens,
            report = TurnReport(
                null,
                configuration,
                request,
                firstTokenAt = decodeStartedAt,
                firstVisibleTokenAt = firstAnswerAt,
                executedToolCalls = toolCalls,
                localStats = stats,
                phases = phases,
            ),
        )
        } finally {
            // This pairs with the onImageTurn(true) above on every exit path, including a refused
            // load or an oversized prompt.
            if (hasImages) onImageTurn(false)
        }
    }

    companion object {
        /** The window used when the caller names none, and the fixed window of
         *  the image model. */
        const val DEFAULT_CONTEXT_TOKENS = 8192

        /** What one image is charged in the window's budget. */
        const val VISION_TOKENS_PER_IMAGE = 280

        private val pretty = Json { prettyPrint = true }
        /** The most of the window kept free for the answer when history is
         *  trimmed (at most a third of the window), and the default output cap. */
        const val ANSWER_RESERVE_TOKENS = 4800

        /** The extra decode a reasoning turn gets on top of the answer's cap. */
        const val THINKING_RESERVE_TOKENS = 2048

        /** Below this much room for an answer the prompt itself cannot fit. */
        const val MIN_ANSWER_TOKENS = 256

        // An inline thought channel and everything up to the fence's close or
        // the end of the text (a budget-truncated thought never closes).
        private val INLINE_THOUGHT = Regex("<\\|channel>thought[\\s\\S]*?(?:<channel\\|>|\$)")

        /** The raw answer with every inline thought channel removed. */
        fun strippingInlineThought(raw: String): String = INLINE_THOUGHT.replace(raw, "")

        /** A rough token count: four characters a token, at least one. */
        fun estimatedTokens(text: String): Int = maxOf(1, text.length / 4)

        /** A message's text without its images — a string as-is, the image
         *  wire's text parts joined. */
        fun textOf(content: Any?): String = when (content) {
            is String -> content
            is List<*> -> content
                .mapNotNull { (it as? Map<*, *>)?.takeIf { p -> p["type"] == "text" }?.get("text") as? String }
                .joinToString("\n\n")
            else -> ""
        }

        /** Every image part's raw bytes, decoded from each entry's data-URL base64
         *  payload. A part whose URL carries no valid base64 payload is skipped. */
        fun imagesOf(content: Any?): List<ByteArray> {
            val urls = (content as? List<*>).orEmpty()
                .mapNotNull { part -> ((part as? Map<*, *>)?.get("image_url") as? Map<*, *>)?.get("url") as? String }
            return urls.mapNotNull { url ->
                val base64 = url.substringAfter(";base64,", "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
            }
        }

        /** The newest history that fits [budgetTokens], oldest turns dropped
         *  first: the turn a follow-up builds on is the one kept. Returned in
         *  conversation order, ready to seed. */
        fun trimmedHistory(
            messages: List<Map<String, Any?>>,
            budgetTokens: Int,
            log: (String) -> Unit = {},
        ): List<Map<String, Any?>> {
            // A zero or negative budget keeps no history, even if the first turn would cost
            // nothing.
            if (budgetTokens <= 0) return emptyList()
            val kept = mutableListOf<Map<String, Any?>>()
            var spent = 0
            // This walks newest-first. Inserting at 0 puts the kept turns back into conversation
            // order.
            for (message in messages.asReversed()) {
                // Each image costs 280 tokens. 400 characters of text cost 100 tokens.
                spent += estimatedTokens(textOf(message["content"])) +
                    imagesOf(message["content"]).size * VISION_TOKENS_PER_IMAGE
                // Trimming stops at the first turn that overflows, so the kept history is always
                // an unbroken newest run. With a budget of 100 and newest-first costs 40, 70, 10,
                // only the newest turn is kept, though the oldest would fit.
                if (spent > budgetTokens) break
                kept.add(0, message)
            }
            if (kept.size < messages.size) {
                log(
                    "[litert] trimmed history to ${kept.size}/${messages.size} " +
                        "turns to fit the context"
                )
            }
            return kept
        }

        /** The engine's fixed role vocabulary, folded from the wire roles;
         *  anything unknown is a user's. */
        fun role(wireRole: String?): LocalRole = when (wireRole) {
            "system" -> LocalRole.SYSTEM
            "tool" -> LocalRole.TOOL
            "assistant" -> LocalRole.MODEL
            else -> LocalRole.USER
        }

        /** The history rendered as pretty JSON for the conversation log's
         *  diagnostics record. Null if serialisation throws. */
        fun prettyMessages(messages: List<Map<String, Any?>>): String? =
            runCatching { pretty.encodeToString(JsonElement.serializer(), JsonArray(messages.map { it.toJson() })) }
                .getOrNull()

        /** The messages beside the wire form of every tool offered, keys sorted
         *  so logs diff cleanly; just the messages when no tools were offered.
         *  Null if serialisation throws. */
        fun prettyRequest(messages: List<Map<String, Any?>>, tools: List<Tool>): String? {
            // With no tools, the messages array is returned bare rather than wrapped in an object.
            if (tools.isEmpty()) return prettyMessages(messages)
            return runCatching {
                val wire = JsonObject(
                    mapOf(
                        "messages" to JsonArray(messages.map { it.toJson() }),
                        "tools" to OpenAiTransport.wireTools(tools),
                    )
                )
                // Messages are already key-sorted by toJson. Sorting the whole tree here orders
                // the tool wire form and the top-level keys as well.
                pretty.encodeToString(JsonElement.serializer(), wire.sorted())
            }.getOrNull()
        }

        /** The whole object tree with its keys sorted, recursing through arrays
         *  whose order is preserved. */
        private fun JsonElement.sorted(): JsonElement = when (this) {
            is JsonObject -> JsonObject(entries.sortedBy { it.key }.associate { it.key to it.value.sorted() })
            is JsonArray -> JsonArray(map { it.sorted() })
            else -> this
        }

        /** Any loosely-typed wire value as a JSON value — maps with sorted keys,
         *  lists, scalars, `null`, and anything else as its string form. */
        private fun Any?.toJson(): JsonElement = when (this) {
            // Map keys become strings via toString. Any unrecognised value is logged as its string
            // form rather than failing.
            null -> JsonNull
            is String -> JsonPrimitive(this)
            is Number -> JsonPrimitive(this)
            is Boolean -> JsonPrimitive(this)
            is Map<*, *> -> JsonObject(entries.sortedBy { it.key.toString() }.associate { it.key.toString() to it.value.toJson() })
            is List<*> -> JsonArray(map { it.toJson() })
            else -> JsonPrimitive(toString())
        }
    }
}
