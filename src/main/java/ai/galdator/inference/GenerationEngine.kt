package ai.galdator.inference

import ai.galdator.confidential.ResponseVerification
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.truncate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Generation orchestration: the tool loop, follow-up message building and stream-event routing.
 *
 * A [GenerationTransport] runs each model round; a [StreamCallbacks] sink receives the UI events,
 * warnings and request records.
 */
class GenerationEngine(
    private val transport: GenerationTransport,
    private val tools: List<Tool> = emptyList(),
    private val events: StreamCallbacks,
    private val maxToolRounds: Int = 4,
    /**
     * When set, the reply is split with [BraveAnswersFormat]: only the visible part is streamed and
     * returned, and the sources it carries are reported via [StreamCallbacks.onSourcesFound].
     */
    private val groundsItsOwnAnswers: Boolean = false,
    /** Extracts the grounding sources from one tool result text. */
    private val sourcesInToolResult: (String) -> List<GroundingSource> =
        BraveWebSearchTool.Companion::parseSources,
    private val now: () -> Instant = Instant::now,
    private val lateScope: CoroutineScope? = null,
) {
    private fun displayText(raw: String): String =
        if (groundsItsOwnAnswers) BraveAnswersFormat.split(raw).visible else raw

    /** Phases recorded so far; a snapshot is embedded in each [RequestResult]. */
    private val phases = ArrayList<TurnPhase>()

    /** The most recent [TurnResult] returned by the transport. */
    val lastTurn: TurnResult?
        get() = _lastTurn
    private var _lastTurn: TurnResult? = null

    /**
     * Records and results hold only the calls that produced a result, in the same index order.
     */
    private class RoundOutcome(val records: List<ToolCallRecord>, val results: List<Pair<String, String>>)

    /**
     * Run one generation.
     *
     * Replays [initialMessages], then the current [prompt] with [promptImages], and repeats model
     * rounds while the model requests tools and the [ToolRoundPolicy] allows another round. Streams
     * the accumulated text through [events] and returns the final reply text.
     */
    suspend fun run(
        initialMessages: List<WireMessage>,
        prompt: String,
        promptImages: List<WireImage> = emptyList(),
    ): String {
        // Start from the caller's replayed history, then append the current turn (text + images).
        val messages: MutableList<Map<String, Any?>> = initialMessages.mapTo(mutableListOf()) { message ->
            mapOf<String, Any?>("role" to message.role, "content" to wireContent(message.content, message.images))
        }
        messages.add(mapOf<String, Any?>("role" to "user", "content" to wireContent(prompt, promptImages)))
        /**
         * The round budget is created per run, so every call to run starts with the full
         * allowance.
         */
        val budget = ToolRoundPolicy(maxToolRounds)

        /** Tool calls executed this send, across rounds. */
        val accumulatedToolCalls = mutableListOf<ToolCallRecord>()
        /** Text produced in earlier rounds, streamed ahead of the current round's text. */
        var priorRoundText = ""
        /** Set once the model has called tools through text instead of the native tool API. */
        var textBasedToolCalling = false
        /** The "searches are over" notice is injected once, not every round. */
        var exhaustionNoticeSent = false
        var round = 0
        /**
         * The loop ends only by returning the final reply or by an exception.
         */
        while (true) {
            round++
            val useTools = tools.isNotEmpty() && !textBasedToolCalling && !budget.exhausted
            if (budget.shouldTellModelSearchesAreOver(
                    useTools,
                    messages.lastOrNull()?.get("role") as? String,
                    exhaustionNoticeSent,
                )
            ) {
                messages.add(mapOf(
                    "role" to "user",
                    "content" to "SEARCH POLICY: this conversation has used the searches available to it, so no further searches will run. This is a setting, not a failure.\nAnswer the question now from the results already gathered above. Where they are inconclusive, say what you found and what is still uncertain.",
                ))
                // Guarantees the notice is appended at most once per run, even if later rounds
                // still match the policy.
                exhaustionNoticeSent = true
            }
            var sawToken = false

            // Each partial streams as prior-rounds text + this round's text.
            val turnStartContent = priorRoundText
            events.onAwaitingModel(round, true)
            events.onAwaitingResponse(round, now())
            phases.add(TurnPhase(TurnPhase.Kind.SENT, now(), round))
            val turn: TurnResult = try {
                transport.runTurn(
                    messages,
                    useTools,
                    tools,
                    { events.onAwaitingResponse(round, null) },
                ) { partial ->
                    if (partial.isNotEmpty() && !sawToken) {
                        sawToken = true
                        events.onAwaitingModel(round, false)
                    }
                    // displayText is applied to each partial, so with grounding on the sources
                    // section is never streamed.
                    events.onText(turnStartContent + displayText(partial))
                }
            } finally {
                events.onAwaitingModel(round, false)
                events.onAwaitingResponse(round, null)
            }
            // Updated every round, so after tool rounds it holds the round that produced the
            // answer.
            _lastTurn = turn

            // Record the transport's timestamps for this round as phases.
            turn.report.responseAt?.let {
                phases.add(TurnPhase(TurnPhase.Kind.RESPONSE, it, round, promptTokens = turn.report.promptTokens, cacheReadTokens = turn.report.cachedPromptTokens))
            }
            turn.report.firstTokenAt?.let { phases.add(TurnPhase(TurnPhase.Kind.FIRST_TOKEN, it, round)) }
            turn.report.firstVisibleTokenAt?.let { phases.add(TurnPhase(TurnPhase.Kind.FIRST_ANSWER, it, round)) }
            // Transport-supplied phases are stamped with this loop's round number.
            turn.report.phases.forEach { phases.add(it.copy(round = round)) }

            // ── Tool execution round ───────────────
            if (turn.toolCalls.isNotEmpty() && budget.consume()) {
                val toolRoundStart = now()
                val outcome = executeToolRound(turn.toolCalls, turn.completionTokens, turn.report, accumulatedToolCalls)
                accumulatedToolCalls.addAll(outcome.records)
                // Sizes are UTF-8 byte counts of the result texts, and the token estimate is
                // derived from them.
                val toolRoundResultBytes = outcome.results.sumOf { it.second.toByteArray().size }
                val toolRoundEnd = now()
                phases.add(
                    TurnPhase(TurnPhase.Kind.TOOL, toolRoundEnd, round, Duration.between(toolRoundStart, toolRoundEnd).toMillis(),
                        toolRoundResultBytes, TurnPhase.tokenEstimate(toolRoundResultBytes)),
                )

                // Append assistant turn + tool results to message history
                appendFollowUpMessages(messages, turn.content, turn.toolCalls, outcome.results, turn.isTextBasedToolCall)
                // The next round's stream leads with the text written so far.
                priorRoundText = turnStartContent + turn.content
                // Re-emits the text so far before the next round, but never emits an empty string.
                if (priorRoundText.isNotEmpty()) {
                    events.onText(priorRoundText)
                }
                if (turn.isTextBasedToolCall) {
                    textBasedToolCalling = true
                }
                continue  // next round
            }

            // ── No tool round — final response ────────────────────────────────────
            if (turn.toolCalls.isNotEmpty()) {
                // The model still wanted tools but the round budget refused them.
                events.onWarning(
                    "round budget exhausted — model still requested ${turn.toolCalls.size} tool call(s); ending the generation"
                )
            }
            var finalText: String = if (groundsItsOwnAnswers) {
                val parsed = BraveAnswersFormat.split(turn.content)
                if (parsed.sources.isNotEmpty()) events.onSourcesFound(parsed.sources)
                priorRoundText + parsed.visible
            } else priorRoundText + turn.content
            // The reasoning fallback applies only to a blank answer. A truncated reasoning stream
            // leaves finalText blank, and successText becomes null.
            if (finalText.isBlank() && turn.reasoning.isNotBlank()) {
                if (turn.wasTruncated) {
                    // A reasoning stream cut off by the token budget is not an answer.
                    events.onWarning("reasoning-only reply hit the token budget — withholding it: a truncated scratchpad is not an answer")
                } else {
                    // The reply arrived only in the reasoning field; show it as the answer.
                    finalText = turn.reasoning
                    events.onText(finalText)
                }
            }
            // Strip residual tool-call markup the model wrote as plain text.
            val contained = ToolMarkupContainment.sanitize(finalText)
            if (contained.removed.isNotEmpty()) {
                events.onWarning(
                    "[containment] stripped ${contained.removed.size} residual tool-markup fragment(s) from the answer (unrecovered/unknown format), ${contained.removed.sumOf { it.length }} chars",
                )
            }
            // Sanitising runs after the reasoning fallback, so markup is stripped from reasoning
            // used as the answer as well.
            finalText = contained.clean
            events.onText(finalText)
            events.onTurnText(finalText)

            val report = turn.report
            val doneAt = now()
            val verify = report.verify
            // When the callbacks verify after the turn and a late scope exists, verification runs
            // in the background; otherwise it is awaited here.
            val verification: ResponseVerification? = when {
                // In the background path the verification result is logged when it arrives but is
                // not returned here. The RequestResult then carries null verification and no
                // VERIFIED phase.
                events.verifiesAfterTurn && lateScope != null ->
                    verify?.let { fetch ->
                        lateScope.launch { fetch()?.let { logVerification(it) } }
                        null
                    }
                else -> verify?.invoke()
            }
            verification?.let { logVerification(it) }

            // Warn when the server evaluated fewer prompt tokens than were sent.
            report.promptBudget?.takeIf { it.looksTruncated }?.let { budget ->
                val provider = report.providerName?.let { "$it " } ?: ""
                events.onWarning(
                    "[context] ${provider}evaluated only ${budget.evaluated} input tokens " +
                        "of an estimated ${budget.sentEstimate} — the server is discarding the " +
                        "front of the prompt (system prompt and question go first). " +
                        "Raise its context window; for Ollama that is OLLAMA_CONTEXT_LENGTH."
                )
            }

            // An empty answer is recorded as null text.
            val successText = finalText.ifEmpty { null }

            // All tool calls of the send, plus the phases with DONE (and VERIFIED) appended.
            val recorded = synchronized(phases) {
                // DONE uses the timestamp taken before an awaited verification, while VERIFIED is
                // stamped after it, so the gap between them shows the verification time.
                phases + listOfNotNull(
                    TurnPhase(TurnPhase.Kind.DONE, doneAt),
                    if (verification != null) TurnPhase(TurnPhase.Kind.VERIFIED, now()) else null,
                )
            }
            events.onSuccess(RequestResult(
                report.url,
                report.requestHeaders,
                report.requestBodyJson,
                report.sealedBodyJson,
                successText,
                accumulatedToolCalls + report.executedToolCalls,
                turn.completionTokens,
                report.firstTokenAt,
                report.firstVisibleTokenAt,
                report.promptBudget,
                verification,
                report.isE2eeActive,
                report.localStats,
                recorded,
            ))
            // Returns the sanitised text, which can be empty.
            return finalText
        }
    }

    /**
     * Verified and SignatureUnavailable produce no warning.
     */
    private fun logVerification(verification: ResponseVerification) {
        when (verification) {
            is ResponseVerification.Verified -> Unit
            is ResponseVerification.Unverified -> when (val reason = verification.reason) {
                is ResponseVerification.UnverifiedReason.GatewayTrustOnly ->
                    events.onWarning("[TEE] Accepted via gateway trust only — signer ${reason.signingAddress} not individually attested")
                is ResponseVerification.UnverifiedReason.SignerUnattested ->
                    events.onWarning("[TEE] Signer ${reason.signingAddress} is not bound to a model quote")
                is ResponseVerification.UnverifiedReason.SignatureMismatch ->
                    events.onWarning("[TEE] Signature MISMATCH — expected ${reason.expected}, got ${reason.got}")
                is ResponseVerification.UnverifiedReason.ContentMismatch ->
                    events.onWarning("[TEE] Content binding MISMATCH — ${reason.detail}")
                is ResponseVerification.UnverifiedReason.SignatureUnavailable -> Unit
                is ResponseVerification.UnverifiedReason.FetchFailed ->
                    events.onWarning("[TEE] Signature fetch failed: ${reason.error}")
            }
        }
    }

    /** Runs a round's tool calls concurrently, reports them through [events] and returns the records
     *  of the calls that produced a result, paired with the (call id, result text) of each. */
    private suspend fun executeToolRound(
        toolCalls: Map<Int, ToolCallState>,
        completionTokens: Int?,
        report: TurnReport,
        toolCallsBefore: List<ToolCallRecord>,
    ): RoundOutcome {
        // Sorted indices keep results, records and UI events in the model's call order, whatever
        // order the map or the async completions follow.
        val sortedIndices = toolCalls.keys.sorted()
        // Report the queries before any tool runs, so they show even if a search later fails.
        val preExecutionQueries = sortedIndices.mapNotNull { index ->
            parseJsonObject(normalizeToolArgsJson(toolCalls.getValue(index).arguments))?.get("query")?.let(::stringOrNull)
        }
        events.onQueriesFound(preExecutionQueries)
        val resultsByIndex: Map<Int, Pair<String, String>> = try {
            coroutineScope {
                sortedIndices.mapNotNull { index ->
                    val call = toolCalls.getValue(index)
                    val name = call.name
                    // A call with a null or empty name gets no result and no record, but its query
                    // is still reported above.
                    if (name.isNullOrEmpty()) null
                    else async { index to (call.id to executeToolCall(name, call.arguments)) }
                }.awaitAll().toMap()
            }
        } catch (e: Throwable) {
            // Clears the tool-running state before rethrowing. A rethrown error, such as a key
            // rejection, has already cancelled the sibling calls through coroutineScope.
            events.onToolExecutionEnded()
            throw e
        }

        val successfulToolResults = sortedIndices.mapNotNull { index -> resultsByIndex[index] }
        val successfulCallRecords = sortedIndices.mapNotNull { index ->
            val call = toolCalls.getValue(index)
            resultsByIndex[index]?.let {
                ToolCallRecord(call.name, call.arguments, it.second)
            }
        }
        for (index in sortedIndices) {
            resultsByIndex[index]?.let { events.onToolRound(toolCalls.getValue(index), it.second) }
        }
        // Record the tool calls so far now, so a later round's failure does not lose them.
        val accumulated = toolCallsBefore + successfulCallRecords
        // An interim record with null text, sent each tool round. The final onSuccess in run
        // reports the same calls together with the answer.
        if (accumulated.isNotEmpty()) {
            events.onSuccess(RequestResult(
                report.url,
                report.requestHeaders,
                report.requestBodyJson,
                report.sealedBodyJson,
                null,
                accumulated,
                completionTokens,
                null,
                null,
                report.promptBudget,
                null,
                report.isE2eeActive,
                null,
                synchronized(phases) { phases.toList() },
            ))
        }
        val sources = successfulToolResults.flatMap { sourcesInToolResult(it.second) }
        if (sources.isNotEmpty()) {
            events.onSourcesFound(sources)
        }
        events.onToolExecutionEnded()
        return RoundOutcome(successfulCallRecords, successfulToolResults)
    }

    /** Executes the registered tool with the given name; unknown names return a `not found` text. */
    private suspend fun executeToolCall(name: String, argsJson: String): String {
        // If several tools share a name, the first registered one runs.
        val tool = tools.firstOrNull { it.name == name }
            ?: return "[Tool '$name' not found]"
        return executeTool(tool, normalizeToolArgsJson(argsJson))
    }

    private suspend fun executeTool(tool: Tool, argumentsJson: String): String {
        // Coerce quoted scalars to the types the tool's schema declares.
        val schemaJson = toolSchemaJson(tool)
        // coerceArgsToSchema returns its input when coercion fails, so this is null only when the
        // tool has no object schema.
        val recoveredArguments = schemaJson?.let { coerceArgsToSchema(argumentsJson, it) }
        val normalizedArguments = recoveredArguments ?: argumentsJson
        // Arguments that still are not valid JSON never reach the tool; the model gets an error
        // text instead.
        if (runCatching { json.parseToJsonElement(normalizedArguments) }.isFailure) {
            return "[Failed to parse tool arguments JSON]"
        }

        return try {
            tool.execute(normalizedArguments)
        } catch (e: CancellationException) {
            // Rethrown before the generic Exception catch, which would otherwise turn a
            // cancellation into a result string.
            throw e  // never swallow coroutine cancellation
        } catch (e: LlmError) {
            // A key rejection propagates out of coroutineScope and ends the whole generation.
            // Every other LlmError becomes result text that the model can react to.
            if (e.isKeyRejection) throw e  // a rejected key aborts the generation
            // Other tool errors go back to the model as result text.
            "[web_search error: ${e.userMessage} Try rephrasing the query or omitting the freshness filter.]"
        } catch (e: Exception) {
            "[Tool call failed: $e]"
        }
    }

    /** Appends the assistant turn + tool results to the message history in place. */
    private fun appendFollowUpMessages(
        messages: MutableList<Map<String, Any?>>,
        assistantContent: String,
        toolCalls: Map<Int, ToolCallState>,
        toolResults: List<Pair<String, String>>,
        isTextBased: Boolean,
    ) {
        // In text-based mode the call ids go unused. All results are joined into one user message,
        // and an empty assistant turn is skipped.
        if (isTextBased) {
            if (assistantContent.isNotEmpty()) {
                messages.add(mapOf<String, Any?>("role" to "assistant", "content" to assistantContent))
            }
            val resultsText = toolResults.joinToString("\n\n---\n\n") { it.second }
            messages.add(mapOf<String, Any?>(
                "role" to "user",
                "content" to "Search results:\n\n$resultsText\n\nPlease answer based on these results.",
            ))
            return
        }

        // Calls are listed in index order. Each tool message refers to its call through the same
        // id.
        val toolCallList = toolCalls.entries
            .sortedBy { it.key }
            .map { (_, call) ->
                mapOf<String, Any?>(
                    "id" to call.id,
                    "type" to "function",
                    "function" to mapOf("name" to call.name, "arguments" to call.arguments),
                )
            }
        messages.add(mapOf<String, Any?>(
            "role" to "assistant",
            "content" to assistantContent,
            "tool_calls" to toolCallList,
        ))
        for (pair in toolResults) {
            messages.add(mapOf<String, Any?>(
                "role" to "tool",
                "tool_call_id" to pair.first,
                "content" to pair.second,
            ))
        }
    }

    companion object {
        /**
         * Returns null for invalid JSON and for valid JSON that is not an object.
         */
        private fun parseJsonObject(text: String): JsonObject? =
            runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()

        /**
         * Only string primitives yield text. Numbers, booleans, null and containers give null.
         */
        private fun stringOrNull(element: JsonElement): String? =
            (element as? JsonPrimitive)?.takeIf { it.isString }?.content

        /** Trims tabs and space separators (Unicode category Zs) from both ends. */
        private fun trimWhitespaces(text: String): String = text.trim { char ->
            char == '\u0009' || Character.getType(char).toByte() == Character.SPACE_SEPARATOR
        }

        /** Plain decimal number grammar accepted by [parseDouble]. */
        private val decimal = Regex("""[+-]?(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?""")

        /** Parses [s] as a Double only when it matches [decimal]. */
        private fun parseDouble(s: String): Double? =
            if (decimal.matches(s)) s.toDoubleOrNull() else null

        /** The tool's name, the property names of its schema and the schema's required keys. */
        fun recoverySpec(tool: Tool): RecoveryToolSpec {
            // A missing `properties` or `required` yields an empty list, and non-string entries in
            // `required` are skipped.
            val schema = toolSchemaJson(tool)
            val properties = schema?.get("properties") as? JsonObject
            return RecoveryToolSpec(
                tool.name,
                properties?.keys?.toList() ?: emptyList(),
                (schema?.get("required") as? JsonArray)
                    ?.mapNotNull { stringOrNull(it) }
                    ?: emptyList(),
            )
        }

        /** Unwraps arguments given as a JSON-string `parameters` field holding the arguments object. */
        internal fun normalizeToolArgsJson(argsJson: String): String {
            // Turns {"parameters":"{\"query\":\"x\"}"} into {"query":"x"}, dropping any other
            // wrapper keys. If `parameters` is missing, is not a string or does not hold an
            // object, the input comes back unchanged.
            val wrapper = parseJsonObject(argsJson) ?: return argsJson
            val nestedArguments = wrapper["parameters"]?.let { stringOrNull(it) }
            return (nestedArguments?.let(::parseJsonObject) ?: return argsJson).toString()
        }

        private val json = Json { ignoreUnknownKeys = true }

        /** A [Tool]'s parameters schema as a JSON object, or null when it is not a JSON object. */
        fun toolSchemaJson(tool: Tool): JsonObject? =
            parseJsonObject(tool.parametersSchema)

        /**
         * A tool's parameters schema with `$ref`s into its `$defs` table inlined and the table removed.
         * A schema that is not a JSON object yields `{"type":"object"}`.
         */
        fun flattenedToolSchema(tool: Tool): JsonObject {
            // A schema that is not an object becomes an empty object schema.
            val raw = toolSchemaJson(tool) ?: return JsonObject(mapOf("type" to JsonPrimitive("object")))
            // `$defs` is read only from the schema root and then passed down unchanged.
            val defs = raw["\$defs"] as? JsonObject ?: JsonObject(emptyMap())
            return inlineRefs(raw, defs)
        }

        /** Resolves a `$ref` node against [defs], drops `$ref`/`$defs`, and recurses into the object
         *  values of `properties` and into an object `items`. */
        private fun inlineRefs(node: JsonObject, defs: JsonObject): JsonObject {
            // A resolved `$ref` node is replaced by its definition, so keys beside the `$ref` are
            // dropped. A `$ref` inside the definition is removed rather than followed.
            val inlined = LinkedHashMap<String, JsonElement>(resolveRef(node, defs))
            inlined.remove("\$ref")
            inlined.remove("\$defs")
            (inlined["properties"] as? JsonObject)?.let { properties ->
                inlined["properties"] = JsonObject(properties.mapValues { (_, value) ->
                    (value as? JsonObject)?.let { inlineRefs(it, defs) } ?: value
                })
            }
            (inlined["items"] as? JsonObject)?.let { inlined["items"] = inlineRefs(it, defs) }
            return JsonObject(inlined)
        }

        /**
         * Coerces quoted scalars in [argsJson] to the types [schema] declares (`number`, `integer`,
         * `boolean`), recursing through `object` properties and `array` items. Returns [argsJson]
         * unchanged when it does not parse or the result is not an object or array.
         */
        fun coerceArgsToSchema(argsJson: String, schema: JsonObject): String {
            val root = runCatching { json.parseToJsonElement(argsJson) }.getOrNull()
            if (root != null) {
                val coerced = coerceValue(root, schema, schema["\$defs"] as? JsonObject ?: JsonObject(emptyMap()))
                // A top-level scalar such as "\"5\"" with an integer schema coerces to a
                // primitive, but only an object or array result is returned, so the original text
                // is kept.
                if (coerced is JsonObject || coerced is JsonArray) return coerced.toString()
            }
            return argsJson
        }

        /** Resolves a `$ref` by its last path segment in [defs]; otherwise returns [schema]. */
        private fun resolveRef(schema: JsonObject, defs: JsonObject): JsonObject {
            // A `$ref` is matched by its last path segment, so "#/$defs/Query" looks up "Query".
            // An unknown name leaves the node as it is. Only one hop is followed.
            val ref = schema["\$ref"]?.let { stringOrNull(it) } ?: return schema
            val name = ref.substringAfterLast('/')
            return defs[name] as? JsonObject ?: schema
        }

        private fun coerceValue(value: JsonElement, rawSchema: JsonObject, defs: JsonObject): JsonElement {
            val schema = resolveRef(rawSchema, defs)
            // A node with no string `type`, for example a type array such as ["string","null"], is
            // returned unchanged.
            val type = schema["type"]?.let { stringOrNull(it) } ?: return value
            when (type) {
                "number" -> if (value is JsonPrimitive && value.isString) {
                    val number = parseDouble(trimWhitespaces(value.content))
                    // The regex admits "1e999", which parses to Infinity; JSON has no infinity
                    // literal, so such values stay strings.
                    if (number != null && abs(number) <= Double.MAX_VALUE)
                        return JsonPrimitive(number)
                }
                "integer" -> if (value is JsonPrimitive && value.isString) {
                    val trimmed = trimWhitespaces(value.content)
                    // Tries an exact Long parse before Double: "9007199254740993" stays
                    // 9007199254740993, whereas a Double round trip would give 9007199254740992.
                    trimmed.toLongOrNull()?.let { return JsonPrimitive(it) }  // exact, beats Double precision
                    val whole = parseDouble(trimmed)
                        ?.takeIf { abs(it) <= Double.MAX_VALUE && truncate(it) == it }
                    // Only whole numbers within the Long range are converted.
                    whole?.takeIf { it >= Long.MIN_VALUE.toDouble() && it < Long.MAX_VALUE.toDouble() }
                        ?.let { return JsonPrimitive(it.toLong()) }
                }
                "boolean" -> if (value is JsonPrimitive && value.isString) {
                    // Case-insensitive: " TRUE " becomes true. Strings like "yes" or "1" stay
                    // strings.
                    when (trimWhitespaces(value.content).lowercase()) {
                        "true" -> return JsonPrimitive(true)
                        "false" -> return JsonPrimitive(false)
                    }
                }
                "object" -> if (value is JsonObject) (schema["properties"] as? JsonObject)?.let { props ->
                    return JsonObject(value.toMutableMap().apply {
                        // Only keys declared in `properties` are coerced. Extra keys, and
                        // properties whose sub-schema is not an object, pass through untouched.
                        for ((key, sub) in props) {
                            val child = this[key] ?: continue
                            val subSchema = sub as? JsonObject ?: continue
                            this[key] = coerceValue(child, subSchema, defs)
                        }
                    })
                }
                "array" -> if (value is JsonArray) (schema["items"] as? JsonObject)?.let { items ->
                    return JsonArray(value.map { coerceValue(it, items, defs) })
                }
            }
            return value
        }

    }

}
