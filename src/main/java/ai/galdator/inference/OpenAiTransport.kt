package ai.galdator.inference

import ai.galdator.confidential.E2EEError
import ai.galdator.confidential.E2EEStreamCodec
import ai.galdator.confidential.SignedExchange
import ai.galdator.confidential.TeeContext
import ai.galdator.providers.CredentialHeaders
import ai.galdator.providers.GaldatorHttp
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * GenerationTransport that talks to any OpenAI-compatible
 * `/chat/completions` streaming endpoint. Streams SSE deltas (or reads a
 * single non-streaming JSON reply), recovers tool calls written as text
 * via [ToolCallFormat], seals the request end-to-end when the endpoint has
 * an E2EE peer, and records the exact bytes sent and received as a
 * [SignedExchange].
 *
 * Tools wire format is OpenAI-style: `{type:"function",
 * function:{...}}`.
 *
 * Cancellation: cancelling the calling coroutine cancels the OkHttp call;
 * the resulting IOException is rethrown as a CancellationException.
 */
class OpenAiTransport(
    private val endpoint: String,
    private val model: String,
    private val apiKey: String? = null,
    /**
     * Header name the credential is sent under; null leaves the choice to
     * [CredentialHeaders]. This is provider routing config, not the credential.
     */
    private val authHeaderName: String? = null,
    val client: OkHttpClient = OpenAiTransport.chatClient(),
    /** Attested-endpoint context (E2EE peer, sealed-request bookkeeping).
     *  Null for plain OpenAI-compatible endpoints. */
    private val teeContext: TeeContext? = null,
    /**
     * Extra JSON body fields merged into every request. `"true"`/`"false"` are sent
     * as JSON booleans, numerics as numbers, anything else as a string.
     */
    private val extraParams: Map<String, String> = emptyMap(),
    /** The provider name used in [LlmError]s on HTTP and decryption failures.
     *  Defaults to the endpoint. */
    private val providerName: String = endpoint,
    /** Suspending sleep, in milliseconds. */
    val sleepMs: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    /**
     * Optional reasoning ("thinking") effort. When `null` nothing is added to the request.
     * When set, `bodyFields()` merges into the body, and an error response matching
     * `isRefusal(status, body)` throws [EffortRefused] — caught in [runTurn], which calls
     * `noteRefused` and re-runs the turn once.
     */
    private val effort: ReasoningEffort.For? = null,
    /** Session id sent as the provider's sticky-routing header when [SessionAffinity]
     *  knows one for this endpoint; null skips it. */
    private val affinityID: String? = null,
    /**
     * Max milliseconds between successive streamed chunks (see [StreamTimeouts]). The
     * OkHttp call timeout is disabled, so this idle bound is the stall guard.
     */
    private val streamIdleMs: Long = 240_000L,
) : GenerationTransport {

    private val json = Json { ignoreUnknownKeys = true }

    // Registration happens only when there is both a non-blank key and an override header name.
    init {
        // Register the override header name with [CredentialHeaders] so it is treated as a credential.
        if (!apiKey.isNullOrBlank() && authHeaderName != null) CredentialHeaders.register(authHeaderName)
    }

    /** Raw response text of the most recent turn. */
    var lastRawTranscript: String = ""
        private set
    /**
     * Provider completion id from the most recent response. Null until a
     * response carried an `id` field.
     */
    var lastChatCompletionId: String? = null
        private set

    /** Thrown when the provider refuses the reasoning-effort fields. Never escapes
     *  [runTurn] — it flags the provider and re-runs once. */
    private class EffortRefused : Exception()

    // Convenience overload that delegates with a no-op onResponse.
    override suspend fun runTurn(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
        onPartial: (String) -> Unit,
    ): TurnResult = runTurn(messages, includeTools, tools, onResponse = {}, onPartial = onPartial)

    // Runs on Dispatchers.IO because OkHttp execute and the body reads block the thread.
    override suspend fun runTurn(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
        onResponse: () -> Unit,
        onPartial: (String) -> Unit,
    ): TurnResult = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // One E2EE codec per attempt; null when the endpoint has no E2EE peer.
        val codec = teeContext?.e2eePeer?.let { E2EEStreamCodec(it) }
        // The body is rebuilt on every attempt, so the retry after an effort refusal picks up
        // whatever noteRefused changed.
        val body = makeBody(messages, includeTools, tools)
        val headers = LinkedHashMap<String, String>().apply {
            put("Content-Type", "application/json")
            // Sticky routing: send the session id under the provider's affinity header, if it has one.
            affinityID?.let { id ->
                SessionAffinity.header(endpoint)?.let { put(it, id) }
            }
        }
        CredentialHeaders.attach(headers, apiKey ?: "", authHeaderName)
        // E2EE: seal the request body and add the session headers. Sealing fails closed
        // (throws) rather than sending the turn in plaintext.
        //
        // `encodedBody` is what crosses the wire (sealed ciphertext when the codec is set, else the
        // plain body); `prettyBody` is the plaintext body used in errors and reports.
        val sealedRequest: Pair<ByteArray, Map<String, String>>? = if (codec == null) null else
            e2eeSealedBody(body, codec, headers)
        // True exactly when a codec exists, because e2eeSealedBody either returns a pair or
        // throws.
        val sealed = sealedRequest != null
        val encodedBody: ByteArray = sealedRequest?.first ?: body
        // Session headers are added after the caller's headers, so they replace any header with
        // the same name.
        sealedRequest?.let { headers.putAll(it.second) }
        val prettyBody = String(body, Charsets.UTF_8)
        val sealedBody: String? = if (sealed) String(encodedBody, Charsets.UTF_8) else null

        val reqBuilder = Request.Builder()
            .url(endpoint)
            .post(encodedBody.toRequestBody("application/json".toMediaType()))
        // header() replaces any earlier value, so each name is sent once.
        headers.forEach { (k, v) -> reqBuilder.header(k, v) }
        val request = reqBuilder.build()

        // When no effort fields are sent, a refusal-shaped error response is reported as an
        // ordinary LlmError instead of triggering a retry.
        val willSetReasoning = effort?.bodyFields() != null
        // This is counted before the call runs, so sealed requests that later fail are counted
        // too.
        if (sealed) teeContext?.noteSealedRequest()
        val call = client.newCall(request)
        val callDone = AtomicBoolean(false)
        // Cancels the HTTP call when this coroutine is cancelled before the call finished.
        val timeoutJob = launch {
            try {
                awaitCancellation()
            } finally {
                // Cancelling from this job makes the blocked execute or body read fail with an
                // IOException, which the catch below turns into a CancellationException.
                if (!callDone.get()) call.cancel()
            }
        }
        try {
            try {
                // Only the success path returns from here. An EffortRefused falls through to the
                // retry below, and every other error propagates.
                return@withContext call.execute().use { response ->
                    val responseStartedAt = java.time.Instant.now()
                    // Runs for error statuses too, before the status check.
                    onResponse()
                    if (response.code >= 400) {
                        // If the error body can't be read it becomes null, and the message is
                        // built from an empty string.
                        val bodyText = try {
                            response.body.string()
                        } catch (_: Throwable) { null }
                        // An effort refusal: flag this provider and rebuild the request without it.
                        if (willSetReasoning && ReasoningEffort.isRefusal(response.code, bodyText)) {
                            throw EffortRefused()
                        }
                        throw LlmError(
                            source = LlmError.Source.Provider(providerName),
                            userMessage = LlmError.apiErrorMessage(bodyText ?: "", response.code, providerName),
                            httpStatus = response.code,
                            url = endpoint,
                            requestHeaders = headers,
                            requestBodyJson = prettyBody,
                            responseBody = bodyText,
                        )
                    }
                    val bodyStream = response.body.source()
                    // Streamed-body idle watchdog (see StreamTimeouts): the call timeout is 0,
                    // so this per-chunk bound stops a stalled provider from hanging the reply.
                    StreamTimeouts.startStream(bodyStream, streamIdleMs)
                    val parser = SseStreamParser()
                    // A null decryptor makes the parser take fields as plaintext.
                    val decryptField: ((String) -> String?)? = if (!sealed || codec == null) null else { ct ->
                        codec.decryptField(ct)
                    }
                    // Markup elision is active only when the turn offers tools.
                    val elision = StreamingMarkupElision(tools.isNotEmpty())
                    val content = StringBuilder()
                    val reasoning = StringBuilder()
                    val raw = StringBuilder()
                    var finishReason: String? = null
                    // True when an SSE stream ended without [DONE] (e.g. a dropped connection).
                    var streamEndedWithoutDone = false
                    // The reply's Content-Type decides the parse path, even though the body always
                    // asks for stream:true.
                    val isSse = (response.header("Content-Type") ?: "")
                        .contains("text/event-stream")
                    if (isSse) {
                        // Read the SSE stream line-by-line so an upstream that
                        // never closes the connection after [DONE] can't hang the loop.
                        while (true) {
                            // readUtf8Line strips the terminator, so it is re-added. For example,
                            // the frame "data: {...}\n\n" arrives as the lines "data: {...}" and
                            // "", and raw gets back "data: {...}\n\n".
                            val line = bodyStream.readUtf8Line() ?: break
                            raw.append(line).append('\n')
                            for (ev in parser.consume(line + "\n", decryptField)) {
                                when (ev) {
                                    is SseEvent.Content -> {
                                        content.append(ev.text)
                                        // onPartial gets the whole visible text so far, not the
                                        // delta, and only when elision released new text.
                                        if (elision.append(ev.text).isNotEmpty()) onPartial(elision.visibleContent)
                                    }
                                    is SseEvent.Reasoning -> reasoning.append(ev.text)
                                    is SseEvent.Finish -> finishReason = ev.reason
                                    is SseEvent.ToolCallFragment -> {}
                                    SseEvent.Done -> {}
                                }
                            }
                            // Checked after every line, so a bad field stops the read without
                            // consuming the rest of the stream.
                            if (parser.decryptFailed) throw decryptionFailedError(headers, prettyBody, parser)
                            // Stop once [DONE] was seen and a complete frame landed
                            // (raw ends with the `\n\n` separator).
                            if (parser.sawDone && raw.endsWith("\n\n")) break
                        }
                        // Close the final frame of the transcript when it ended after [DONE]
                        // without the separator.
                        if (parser.sawDone && !raw.endsWith("\n\n")) raw.append('\n')
                        // A stream that hit EOF without [DONE] is reported instead of treated as
                        // complete.
                        streamEndedWithoutDone = !parser.sawDone
                        // Final flush: salvage any complete event still buffered (only when
                        // [DONE] wasn't seen, so the terminal frame isn't re-parsed).
                        if (!parser.sawDone) {
                            // A trailing blank line forces any pending event to dispatch. Only
                            // Content events are kept from this flush.
                            for (ev in parser.consume("\n\n", decryptField)) {
                                if (ev is SseEvent.Content) content.append(ev.text)
                            }
                        }
                        if (parser.decryptFailed) throw decryptionFailedError(headers, prettyBody, parser)
                    } else {
                        // Non-streaming reply: a single JSON object.
                        val text = bodyStream.readUtf8()
                        raw.append(text)
                        val ns = consumeNonStreamingResponse(text, parser, decryptField, headers, prettyBody) {
                            decryptionFailedError(headers, prettyBody, parser)
                        }
                        // The elision result is ignored here. Visible text is emitted once, just
                        // below.
                        ns.content?.let { content.append(it); elision.append(it) }
                        ns.reasoning?.let { reasoning.append(it) }
                        finishReason = ns.finishReason
                        // Emit the visible result once when it isn't a tool-call turn.
                        if (content.isNotEmpty() && parser.toolCalls.isEmpty()) onPartial(elision.visibleContent)
                    }
                    // Flushes any text elision was still holding back, and emits it if it adds to
                    // the visible text.
                    if (elision.finish().isNotEmpty()) onPartial(elision.visibleContent)
                    lastRawTranscript = raw.toString()
                    // Entries that never got a name are dropped, so partial fragments don't count
                    // as tool calls.
                    val effectiveToolCalls = parser.toolCalls.filterValues { it.name.isNotEmpty() }
                    val toolsViaFallback = effectiveToolCalls.isEmpty()
                    val toolCalls: Map<Int, ToolCallState> =
                        if (effectiveToolCalls.isNotEmpty()) effectiveToolCalls
                        else {
                            // No structured tool calls: fall back to parsing them out of the content.
                            ToolCallFormat.parseAny(
                                content.toString(),
                                tools.map { GenerationEngine.recoverySpec(it) },
                            )
                        }
                    // True only when there were no structured calls and the text parser found at
                    // least one.
                    val toolCallsViaTextFallback = toolsViaFallback && toolCalls.isNotEmpty()
                    // Only "length" counts as truncation.
                    val truncated = finishReason == "length"
                    // The signed exchange holds the over-wire body (plus the plaintext body when
                    // sealed) and the raw response text.
                    val exchange = SignedExchange(
                        if (sealed) listOf(encodedBody, body) else listOf(encodedBody),
                        lastRawTranscript,
                    )
                    val tee = teeContext
                    val chatCompletionId = parser.chatCompletionId
                    // Overwritten every turn, including with null when the reply carried no id.
                    lastChatCompletionId = chatCompletionId
                    // Deferred. Signature fetch and verification run only when the caller invokes
                    // it, and only when there is both a TEE context and a completion id.
                    val verifier = if (tee == null || chatCompletionId == null) null else suspend {
                        tee.verifyOutput(chatCompletionId, exchange) { algo ->
                            fetchSignature(tee, chatCompletionId, algo)
                        }
                    }
                    TurnResult(
                        elision.visibleContent,
                        reasoning.toString(),
                        toolCalls,
                        toolCallsViaTextFallback,
                        truncated,
                        finishReason,
                        streamEndedWithoutDone,
                        parser.completionTokens,
                        TurnReport(
                            endpoint,
                            headers,
                            prettyBody,
                            sealedBody,
                            sealed,
                            parser.firstDeltaAt,
                            parser.firstVisibleAt,
                            // Prompt token counts are only usable on the plaintext path.
                            if (sealed) null
                            else parser.promptTokens?.let {
                                // Pairs the local estimate with the provider's reported
                                // prompt-token count.
                                PromptBudget(PromptBudget.estimateSentTokens(messages), it)
                            },
                            providerName,
                            verify = verifier,
                            responseAt = responseStartedAt,
                            promptTokens = parser.promptTokens,
                            cachedPromptTokens = parser.cachedPromptTokens,
                        ),
                    )
                }
            } catch (_: EffortRefused) {
                // Handled below: the provider is flagged and the turn re-runs once.
            } catch (io: IOException) {
                // isCanceled separates a cancellation from a real network failure, which is
                // rethrown unchanged.
                if (call.isCanceled()) {
                    // Surface a cancelled call as cancellation, not as an I/O failure.
                    throw CancellationException("stopped").apply { initCause(io) }
                }
                throw io
            }
            // noteRefused disables the effort fields: rebuild the body without them and
            // re-run once, keeping the chat alive.
            effort?.let { ReasoningEffort.noteRefused(it.provider) }
            // The retry runs inside this frame's try, so this attempt's watchdog job stays alive
            // until the retry returns. The retry builds a fresh codec, body, call and watchdog.
            runTurn(messages, includeTools, tools, onResponse, onPartial)
        } finally {
            // callDone must be set before the job is cancelled, or the job's finally would cancel
            // a call that already finished normally.
            callDone.set(true)
            timeoutJob.cancel()
        }
    }

    /** Build the OpenAI-compatible chat-completion request body:
     *  model, messages, `stream:true`, `stream_options.include_usage:true`,
     *  tools when requested, then [extraParams] and the reasoning-effort fields.
     *  Built with kotlinx.serialization JsonElement so arbitrary value shapes
     *  (strings, numbers, booleans, maps, lists) ride through without
     *  hand-coded escaping. */
    private fun makeBody(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
    ): ByteArray {
        // Insertion order doesn't matter because keys are sorted before encoding.
        val fields = mutableMapOf<String, JsonElement>(
            "model" to JsonPrimitive(model),
            "messages" to JsonArray(messages.map { toJson(it) }),
            "stream" to JsonPrimitive(true),
            "stream_options" to JsonObject(mapOf("include_usage" to JsonPrimitive(true))),
        )
        // Tools are sent only when they are requested and there are some.
        if (includeTools && tools.isNotEmpty()) {
            fields["tools"] = wireTools(tools)
            fields["tool_choice"] = JsonPrimitive("auto")
        }
        // Extra params overwrite the base fields, e.g. "stream" to "false" replaces stream:true.
        // Long is tried before Double, so "512" is sent as 512, not 512.0, while "0.2" becomes
        // 0.2.
        for ((k, v) in extraParams) {
            fields[k] = when {
                v == "true" -> JsonPrimitive(true)
                v == "false" -> JsonPrimitive(false)
                v.toLongOrNull() != null -> JsonPrimitive(v.toLong())
                v.toDoubleOrNull() != null -> JsonPrimitive(v.toDouble())
                else -> JsonPrimitive(v)
            }
        }
        // Reasoning effort — never overwrites a field that is already set.
        for ((k, v) in effort?.bodyFields() ?: emptyMap()) if (k !in fields) fields[k] = v
        // Keys sorted ascending at every depth so the body bytes are canonical.
        return json.encodeToString(JsonObject.serializer(), JsonObject(fields).sortedKeys())
            .toByteArray(Charsets.UTF_8)
    }

    /** One result of a non-streaming reply. `content`/`reasoning` are
     *  the decrypted (or plaintext, when no decryptor) text the caller folds
     *  into its accumulators. finishReason mirrors the streaming
     *  Finish event. */
    private class NonStreaming(val content: String?, val reasoning: String?, val finishReason: String?)

    /** Non-streaming fallback for upstreams that answer with a single JSON object.
     *  Tool calls are fed to the parser as a synthesized SSE chunk so tool-call
     *  reassembly and decryption stay in one place. */
    private fun consumeNonStreamingResponse(
        body: String,
        parser: SseStreamParser,
        decrypt: ((String) -> String?)?,
        headers: Map<String, String>,
        prettyBody: String,
        decryptionFailed: () -> LlmError,
    ): NonStreaming {
        /**
         * Non-JSON or non-object bodies yield null and hit the error below.
         */
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
        val choicesArr = root?.get("choices")
        val firstChoice = choicesArr?.let { runCatching { it.jsonArray.firstOrNull()?.jsonObject }.getOrNull() }
        // Not JSON, no `choices` (e.g. an error envelope) or no readable first choice:
        // surface it as an error carrying the raw body.
        if (root == null || firstChoice == null) {
            throw LlmError(
                source = LlmError.Source.Provider(providerName),
                userMessage = "$providerName sent an answer galdator couldn't read.",
                url = endpoint,
                requestHeaders = headers,
                requestBodyJson = prettyBody,
                responseBody = body,
            )
        }
        (root["id"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
            ?.let { parser.chatCompletionId = it }
        (root["usage"] as? JsonObject)?.let { usage ->
            runCatching { usage["completion_tokens"]?.jsonPrimitive?.content?.toInt() }.getOrNull()
                ?.let { parser.completionTokens = it }
        }
        /**
         * A missing message becomes an empty object, so content and reasoning come out null.
         */
        val msgObj = (firstChoice["message"] as? JsonObject) ?: JsonObject(emptyMap())
        // Reasoning text on the message; decrypted inline when a decryptor is set.
        val reasoning = SseStreamParser.reasoningChunk(msgObj)?.let { (_, rawAny) ->
            if (decrypt == null) rawAny
            else decrypt(rawAny) ?: throw decryptionFailed()
        }
        /**
         * Empty content is treated as absent and is never sent to the decryptor.
         */
        val rawContent = (msgObj["content"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
        val content = when {
            rawContent == null -> null
            decrypt == null -> rawContent
            else -> decrypt(rawContent) ?: throw decryptionFailed()
        }
        val finishReason = (firstChoice["finish_reason"] as? JsonPrimitive)?.contentOrNull
        /**
         * Tool calls are read only when finish_reason is "tool_calls". Otherwise any tool_calls on
         * the message are ignored.
         */
        if (finishReason == "tool_calls") {
            val tcArr = (msgObj["tool_calls"] as? JsonArray) ?: JsonArray(emptyList())
            // A missing index is filled in from the array position, and an existing index is kept.
            val withIndex = tcArr.mapIndexed { i: Int, tcEl: JsonElement ->
                val o = tcEl.jsonObject
                JsonObject(o + mapOf("index" to (o["index"] ?: JsonPrimitive(i))))
            }
            val syntheticChunk = JsonObject(mapOf(
                "choices" to JsonArray(listOf(JsonObject(mapOf(
                    "delta" to JsonObject(mapOf("tool_calls" to JsonArray(withIndex)))
                ))))
            ))
            // Terminated with a blank line so the parser dispatches the chunk immediately.
            val sse = "data: " + json.encodeToString(JsonObject.serializer(), syntheticChunk) + "\n\n"
            parser.consume(sse, decrypt)
            if (parser.decryptFailed) throw decryptionFailed()
        }
        return NonStreaming(content, reasoning, finishReason)
    }

    /** Build a [LlmError] for a decrypt failure. The [SseStreamParser] sets
     *  `decryptFailed` when a field-encrypted value can't be decrypted; the
     *  sample it kept is surfaced via `responseBody`. */
    private fun decryptionFailedError(headers: Map<String, String>, prettyBody: String, parser: SseStreamParser): LlmError {
        // Only the sample the parser kept is surfaced, never the full stream.
        val sample = parser.decryptFailureSample
        val repro = if (sample != null) "undecryptable field: $sample" else null
        return LlmError(
            source = LlmError.Source.Provider(providerName),
            userMessage = "the encrypted answer couldn't be decrypted, so it isn't shown. try again. " +
                "if it keeps happening, re-verify from the lock icon.",
            url = endpoint,
            requestHeaders = headers,
            requestBodyJson = prettyBody,
            responseBody = repro,
            underlyingError = E2EEError.DecryptionFailed,
        )
    }

    /** The decrypt-failure error as [DecryptionFailed] builds it on demand. */
    internal fun decryptionFailed(headers: Map<String, String>, prettyBody: String, parser: SseStreamParser): LlmError =
        decryptionFailedError(headers, prettyBody, parser)

    /** E2EE seal for an OpenAI-compatible `chat/completions` body. Returns the over-wire
     *  sealed body + the session headers, or throws [encryptionFailedError] — a sealed
     *  turn is never sent unsealed. */
    internal fun e2eeSealedBody(
        plaintextBody: ByteArray,
        codec: E2EEStreamCodec,
        headers: Map<String, String> = emptyMap(),
    ): Pair<ByteArray, Map<String, String>> {
        // An endpoint that won't parse as a URL gives a null path, which is refused below.
        val path = runCatching { endpoint.toHttpUrl().encodedPath }.getOrNull()
        // Keys at any depth, so nested reply-affecting options are caught too.
        val topKeys = runCatching { json.parseToJsonElement(String(plaintextBody, Charsets.UTF_8)).keysAtAnyDepth() }.getOrNull() ?: emptySet()
        val replyAffecting = topKeys.intersect(PLAINTEXT_REPLY_KEYS)
        // Only a chat/completions path without reply-affecting options may be sealed.
        val isPinnedCompletions = path != null && path.endsWith(SEALED_PATH_SUFFIX)
        // Fails closed, so nothing is sent.
        if (!isPinnedCompletions || replyAffecting.isNotEmpty()) {
            throw encryptionFailedError(headers, plaintextBody, E2EEError.EncryptionFailed)
        }
        // Send the codec's bytes exactly as it produced them.
        val sealed = try {
            // A null result is also treated as failure, so the plaintext body is never sent in its
            // place.
            codec.encryptedBodyIfChanged(plaintextBody)
        } catch (e: Exception) {
            // E2EEError causes are kept as they are, and any other exception is reported as
            // EncryptionFailed.
            throw encryptionFailedError(headers, plaintextBody, (e as? E2EEError) ?: E2EEError.EncryptionFailed)
        } ?: throw encryptionFailedError(headers, plaintextBody, E2EEError.EncryptionFailed)
        return sealed to codec.headers
    }

    /** Fail-closed error: the request couldn't be sealed and was not sent. */
    private fun encryptionFailedError(headers: Map<String, String>, plaintextBody: ByteArray, cause: E2EEError): LlmError = LlmError(
        source = LlmError.Source.Provider(providerName),
        userMessage = "the request couldn't be encrypted, so it wasn't sent. try again. " +
            "if it keeps happening, re-verify from the lock icon.",
        url = endpoint,
        requestHeaders = headers,
        requestBodyJson = String(plaintextBody, Charsets.UTF_8),
        underlyingError = cause,
    )

    /** Convert a `Map<String, Any?>` message into a JsonElement. */
    private fun toJson(m: Map<String, Any?>): JsonElement {
        // Keys are used as given, and values are converted recursively.
        return JsonObject(m.mapValues { toJson(it.value) })
    }

    /** Convert a message value: nested maps and lists, strings, booleans and
     *  numbers; null becomes JSON null and anything else its string form. */
    private fun toJson(value: Any?): JsonElement =
        when (value) {
            // Map keys are converted with toString, and unknown values are sent as their string
            // form.
            null -> JsonNull
            is String -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
            is List<*> -> JsonArray(value.map { toJson(it) })
            else -> JsonPrimitive(value.toString())
        }

    // Objects are sorted at every depth, while arrays keep their element order.
    private fun JsonObject.sortedKeys(): JsonObject =
        JsonObject(entries.sortedBy { it.key }.associate { (k, v) -> k to v.sortedKeys() })

    private fun JsonElement.sortedKeys(): JsonElement =
        when (this) {
            is JsonObject -> sortedKeys()
            is JsonArray -> JsonArray(map { it.sortedKeys() })
            else -> this
        }

    /**
     * One signature fetch for a completion. Returns `(httpCode, body)`.
     */
    internal suspend fun fetchSignature(ctx: TeeContext, chatID: String, algo: String): Pair<Int, ByteArray> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // The transport itself is passed along, so the fetch can use this transport's client
            // and settings.
            fetchSignatureBody(ctx, chatID, algo, this@OpenAiTransport)
        }

    companion object {
        /**
         * Connect is capped at 15 s, and each socket read or write at 600 s. The whole call has no
         * cap.
         */
        fun chatClient(): OkHttpClient = GaldatorHttp.builder()
            .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
            // The OkHttp call timeout is OFF (callTimeout 0): a streaming reply can legitimately
            // exceed any wall-clock cap. A stalled stream is caught instead by the per-chunk idle
            // watchdog (StreamTimeouts, wired per-call in runTurn).
            .readTimeout(600_000L, java.util.concurrent.TimeUnit.MILLISECONDS)
            .writeTimeout(600_000L, java.util.concurrent.TimeUnit.MILLISECONDS)
            .callTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS)
            .build()

        /** Apply the wire tool schema shape:
         *  [{type:"function", function: {name, description, parameters}}, ...]. */
        fun wireTools(tools: List<Tool>): JsonArray =
            JsonArray(tools.map { t ->
                JsonObject(mapOf(
                    "type" to JsonPrimitive("function"),
                    "function" to JsonObject(mapOf(
                        "name" to JsonPrimitive(t.name),
                        "description" to JsonPrimitive(t.description),
                        "parameters" to GenerationEngine.flattenedToolSchema(t),
                    )),
                ))
            })

        /** Request-body keys that change what the reply contains. A body carrying any of
         *  them, at any depth, is refused for sealing. */
        val PLAINTEXT_REPLY_KEYS = setOf(
            "prompt_logprobs", "return_token_ids", "return_prompt_text", "return_hidden_states",
            "logprobs", "top_logprobs", "return_prompt_token_ids", "return_meta_info",
        )

        /** Recursive key set of any depth. */
        private fun JsonElement.keysAtAnyDepth(): Set<String> = when (this) {
            is JsonObject -> keys + values.flatMap { it.keysAtAnyDepth() }
            is JsonArray -> flatMap { it.keysAtAnyDepth() }.toSet()
            else -> emptySet()
        }

        /** Path suffix of the only endpoint a sealed request may target. */
        const val SEALED_PATH_SUFFIX = "/chat/completions"
    }
}
