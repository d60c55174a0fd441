package ai.galdator.app

import ai.galdator.confidential.ResponseVerification
import ai.galdator.inference.BraveWebSearchTool
import ai.galdator.inference.GroundingSource
import ai.galdator.inference.LlmError
import ai.galdator.inference.ProviderWait
import ai.galdator.inference.RequestResult
import ai.galdator.inference.Tool
import ai.galdator.inference.ToolCallRecord
import ai.galdator.inference.TurnPhase
import ai.galdator.inference.WebSearchOfferTool
import ai.galdator.inference.WireMessage
import ai.galdator.providers.DisclosurePolicy
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime

/**
 * Reply generation state: turn counter, start/first-token timing,
 * searching/executing flags, waits, cancellation, the supersession state,
 * the web-search offer flow, and the per-turn debug letter.
 *
 * Pure state + transitions, no IO. The read-modify-write transitions are
 * `@Synchronized` because streaming and tool callbacks arrive on worker
 * threads; the frequently read flags are `@Volatile` so reads never block.
 */
class ChatGeneration {
    // ── Streaming ────────────────────────────────────────────────────────
    /**
     * True from [beginTurn] until [endTurn]. Being generating does NOT mean
     * the visible thread is the one generating.
     */
    @Volatile
    var running: Boolean = false

    /** Bumped (inside [beginTurn]) so a superseded reply can't write back. */
    @Volatile
    var turn: Long = 0

    // ── Live progress (the shimmer line + Stop button) ───────────────────
    var output: String = ""  // live model text

    val groundingSources: ArrayList<GroundingSource> = ArrayList()

    val searchQueries: ArrayList<String> = ArrayList()

    @Volatile
    var isExecutingTools: Boolean = false  // tools are being called (searching) rather than "thinking"

    @Volatile
    var awaitingTurn: Int? = null

    val isAwaitingModel: Boolean
        get() = awaitingTurn != null

    @Volatile
    var providerWait: ProviderWait? = null // the provider response wait of the newest turn

    /**
     * The search query reported through the grounding tools' unconfigured-search
     * callback — set during a turn that would have searched but had no Brave key,
     * and consumed by the offer it spawns.
     */
    var unconfiguredSearchQuery: String? = null

    /** Thread that search belongs to — the only thread its panel may show. */
    var unconfiguredSearchThreadID: String? = null

    @Volatile
    var cancelled: Boolean = false  // set by stop()

    @Volatile
    var superseding: ReplySupersession = ReplySupersession()

    // ── Per-turn failure (cleared by [beginTurn]) ────────────────────────
    var lastError: LlmError? = null
    var lastErrorThreadID: String? = null

    /**
     * The diagnostics for the most recent request; [finishGeneration] completes
     * it with the turn's timing and output.
     */
    @Volatile
    var lastRequestDebugInfo: LastRequestDebugInfo? = null

    // ── Timing (nowMs throughout is System.currentTimeMillis) ────────────
    var startTimeMs: Long? = null

    var firstTokenTimeMs: Long? = null
    var gateAtMs: Long? = null
    var turnIsFirstMessage: Boolean = false
    private var lastPhases: List<TurnPhase> = emptyList()
    val offerByMessageID: LinkedHashMap<String, String> = LinkedHashMap()  // messageID -> the query that searched, for turns that ended in a tool offer
    val declinedOfferThreadIDs: HashSet<String> = HashSet()  // threads where the web-search offer was declined

    /** Seconds since the turn started, or null before any turn. */
    fun elapsedSeconds(nowMs: Long): Double? = startTimeMs?.let { (nowMs - it) / 1000.0 }

    /** Request a soft stop of the in-flight reply by setting [cancelled]. */
    fun stop() {
        // This write takes no lock. A stop issued before a turn begins is cleared by that turn's
        // [beginTurn].
        cancelled = true
    }

    /**
     * Reset the turn-local fields and open a new generation. `@Synchronized`
     * + check-and-set so sends from two threads can't both pass: the loser
     * gets false back and no state is touched.
     */
    @Synchronized
    fun beginTurn(nowMs: Long): Boolean {
        // The second concurrent caller returns here, before any reset, so the running turn's state
        // stays intact.
        if (running) return false
        running = true
        cancelled = false
        output = ""
        // Tools and letters capture this value and compare it later; see the callback fence in
        // [makeGroundingTools].
        turn += 1
        groundingSources.clear(); searchQueries.clear(); isExecutingTools = false
        awaitingTurn = null; providerWait = null
        unconfiguredSearchQuery = null; unconfiguredSearchThreadID = null
        lastError = null; lastErrorThreadID = null
        // Drop the previous turn's letter.
        lastRequestDebugInfo = null
        startTimeMs = nowMs; firstTokenTimeMs = null; gateAtMs = null
        lastPhases = emptyList()
        return true
    }

    /**
     * Mark the reply done ([lastError] survives for the banner).
     * `@Synchronized` so it pairs atomically with beginTurn's check-and-set.
     */
    @Synchronized
    fun endTurn() {
        // Output, lastError and offer state are left for the UI to read after the turn.
        running = false
        awaitingTurn = null
        providerWait = null
    }

    /**
     * Stamp the first-token instant once; returns whether this call did the
     * stamping.
     */
    @Synchronized
    fun markFirstToken(nowMs: Long): Boolean {
        // Only the first token of a turn is stamped; [beginTurn] clears it for the next turn.
        if (firstTokenTimeMs != null) return false
        firstTokenTimeMs = nowMs
        return true
    }

    /**
     * Only a newer turn may set the awaiting marker, and only the same turn
     * may clear it, so a stale false can't blow away a newer turn's banner.
     */
    @Synchronized
    fun noteAwaiting(turn: Int, awaiting: Boolean) {
        if (awaiting) {
            // A null marker compares as Int.MIN_VALUE, so any turn can claim an empty slot. The
            // check is strict, so with awaitingTurn = 3, noteAwaiting(2, true) is ignored, and so
            // is noteAwaiting(2, false).
            if ((awaitingTurn ?: Int.MIN_VALUE) < turn) awaitingTurn = turn
        } else if (awaitingTurn == turn) {
            awaitingTurn = null
        }
    }

    // A non-null sentAtMs starts the response wait, null clears it.
    // Stale-write guard: only the newest turn may write. Resets happen in beginTurn.
    @Synchronized
    fun noteResponseWait(turn: Int, sentAtMs: Long?, providerName: String) {
        if (sentAtMs != null) {
            // Strictly newer only: a second send for the same turn keeps the first sentAtMs, so
            // the wait is measured from the earliest send.
            if ((providerWait?.turn ?: Int.MIN_VALUE) < turn) {
                providerWait = ProviderWait(
                    turn,
                    sentAtMs,
                    providerName
                )
            }
        } else if (providerWait?.turn == turn) {
            providerWait = null
        }
    }

    /** Source accumulation: additive, reset per turn. */
    @Synchronized
    fun noteSources(sources: List<GroundingSource>) {
        groundingSources.addAll(sources)
    }

    /** Queries accumulate, executing → searching. */
    @Synchronized
    fun noteQueries(queries: List<String>) {
        searchQueries.addAll(queries)
        isExecutingTools = true
    }

    @Synchronized
    fun noteToolExecutionEnded() {
        isExecutingTools = false
    }

    /**
     * Record an offer against the finalized message if one fired — only the
     * search tools set [unconfiguredSearchQuery], so non-search turns no-op.
     */
    @Synchronized
    fun attachPendingOffer(messageID: String) {
        // A turn where no search was attempted returns here, leaving existing offers untouched.
        val query = unconfiguredSearchQuery ?: return
        offerByMessageID[messageID] = query
        unconfiguredSearchQuery = null
        unconfiguredSearchThreadID = null
    }

    /**
     * Record that the per-chat web-search offer was declined. Both fields
     * mutate under the same lock the generation path reads them, so a decline
     * can't race a turn into keeping the tool. Clears any search the declined
     * offer was standing in for.
     */
    @Synchronized
    fun declineOffer(threadID: String, messageIDs: Collection<String>) {
        // Nothing in this class removes a thread from this set, so a decline lasts for the
        // object's lifetime.
        declinedOfferThreadIDs.add(threadID)
        for (id in messageIDs) {
            offerByMessageID.remove(id)
        }
        unconfiguredSearchQuery = null
        unconfiguredSearchThreadID = null
    }

    /**
     * Which web tool, if any, this turn should carry. BUILT_IN_GROUNDING
     * providers own search; everyone else gets BraveWebSearchTool, or the
     * WebSearchOfferTool on a local provider without a Brave key. Returns []
     * when the model can't take tools, the offer was declined for a keyless
     * thread, or search is turned off on a local provider.
     */
    fun makeGroundingTools(
        provider: Provider,
        groundingAPIKey: String?,
        threadID: String,
        localContextTokens: Int? = null,
        today: String? = null,
        searchTurnedOff: Boolean = false
    ): List<Tool> {
        // Checked under the lock [declineOffer] writes under.
        val offerDeclined = synchronized(this) { declinedOfferThreadIDs.contains(threadID) }
        // An empty key counts the same as no key.
        val hasKey = !groundingAPIKey.isNullOrEmpty()
        if (provider.capabilities.contains(ProviderCapability.BUILT_IN_GROUNDING) ||
            !provider.modelSupportsTools ||
            (!hasKey && offerDeclined) ||
            (provider.isLocal && searchTurnedOff)) return emptyList()
        // Fence the callback to the originating turn so a stale tool can't
        // record its query into a later turn.
        val turn = this.turn
        // Runs on tool threads, hence the lock around the check and the write.
        val offer: (String) -> Unit = { query ->
            synchronized(this) {
                // Only the first query of the originating turn is kept. Later calls in that turn,
                // and any call after [turn] has moved on, are dropped.
                if (this.turn == turn && unconfiguredSearchQuery == null) {
                    unconfiguredSearchQuery = query
                    unconfiguredSearchThreadID = threadID
                }
            }
        }
        // The offer tool is used only for a local provider with no key. A keyless remote provider
        // still gets BraveWebSearchTool, with the same offer callback wired through
        // onUnconfiguredSearch.
        return if (provider.isLocal && !hasKey) {
            listOf(WebSearchOfferTool(offer))
        } else {
            listOf(
                BraveWebSearchTool(
                    apiKey = groundingAPIKey.orEmpty(),
                    onDevice = provider.isLocal,
                    contextTokens = localContextTokens ?: 8192,
                    today = today
                ).also { it.onUnconfiguredSearch = offer }
            )
        }
    }

    /**
     * Seed the letter at gate-open so the timing line shows while waiting.
     * E2EE is known up front.
     */
    @Synchronized
    fun seedDebugInfo(
        providerName: String,
        modelID: String,
        url: String?,
        threadID: String,
        expectingE2EE: Boolean,
        nowMs: Long = System.currentTimeMillis()
    ) {
        // [phasesLine] uses this stamp as its leading GATE phase.
        gateAtMs = nowMs
        lastRequestDebugInfo = LastRequestDebugInfo(
            providerName = providerName, modelID = modelID, url = url,
            requestHeaders = null, requestBodyJson = null, responseBody = null,
            toolCalls = emptyList(), threadID = threadID,
            totalDuration = null, timeToFirstToken = null, outputTokens = null,
            isE2EEActive = expectingE2EE, teeVerification = null
        )
    }

    /**
     * Fold the request result into the letter: diagnostics, metrics and
     * timing phases. Fields the result leaves null keep the existing letter's
     * values.
     */
    @Synchronized
    fun recordSuccess(result: RequestResult, providerName: String, modelID: String, threadID: String) {
        val prev = lastRequestDebugInfo
        // Fall back to the body already recorded rather than blanking it.
        val responseBody = result.responseBody ?: prev?.responseBody

        // Thinking time: gap between the first token and the first visible token.
        var thinkingTime: Double? = null
        val firstTokenAt = result.firstTokenAt
        val firstVisibleTokenAt = result.firstVisibleTokenAt
        if (firstTokenAt != null && firstVisibleTokenAt != null) {
            val thinkingSeconds = Duration.between(
                firstTokenAt,
                firstVisibleTokenAt
            )
                .toNanos() / 1e9
            // Gaps of 50 ms or less are not reported as thinking. For example, 0.03 s leaves
            // thinkingTime null, so the previous letter's value is kept.
            if (thinkingSeconds > 0.05) {
                thinkingTime = thinkingSeconds
            }
        }

        val url = result.url
        val requestHeaders = result.requestHeaders
        val requestBodyJson = result.requestBodyJson
        val sealedBodyJson = result.sealedBodyJson
        val toolCalls = result.toolCalls

        // Keep the existing values when the result leaves a field null.
        val totalDuration_ = prev?.totalDuration
        val timeToFirstToken_ = prev?.timeToFirstToken
        val thinkingTime_ = thinkingTime ?: prev?.thinkingTime
        val outputTokens_ = result.outputTokens ?: prev?.outputTokens
        val promptBudget_ = result.promptBudget ?: prev?.promptBudget
        // This field has no fallback: the result's E2EE flag always replaces the value seeded from
        // expectingE2EE.
        val isE2EEActive_ = result.isE2eeActive
        val teeVerification_ = result.teeVerification ?: prev?.teeVerification
        val localStats_ = result.localStats ?: prev?.localStats

        // A null line (no phases or no turn start) keeps the previous one.
        val phasesLine = phasesLine(result.phases) ?: prev?.phasesLine
        // Host of the request URL, null when it can't be parsed.
        val sendHost = result.url?.let { u -> runCatching { URI(u).host }.getOrNull() }
        val newCache = TurnPhase.cacheLine(
            result.phases,
            turnIsFirstMessage,
            TurnPhase.cacheReporting(
                sendHost,
                result.localStats != null,
                result.isE2eeActive
            )
        )
        val cacheLine_ = newCache ?: prev?.cacheLine

        lastRequestDebugInfo = LastRequestDebugInfo(
            providerName = providerName,
            modelID = modelID,
            url = url,
            requestHeaders = requestHeaders,
            requestBodyJson = requestBodyJson,
            sealedBodyJson = sealedBodyJson,
            responseBody = responseBody,
            toolCalls = toolCalls,
            threadID = threadID,
            totalDuration = totalDuration_,
            timeToFirstToken = timeToFirstToken_,
            thinkingTime = thinkingTime_,
            outputTokens = outputTokens_,
            promptBudget = promptBudget_,
            isE2EEActive = isE2EEActive_,
            teeVerification = teeVerification_,
            localStats = localStats_,
            phasesLine = phasesLine,
            cacheLine = cacheLine_
        )
        // Cache the turn's latest phases so the late attestation-verdict rewrite
        // can append without re-deriving.
        if (result.phases.isNotEmpty()) lastPhases = result.phases
    }

    /**
     * Splice the attestation verdict into the cached letter once it lands,
     * provided the letter still belongs to this thread and turn. The VERIFIED
     * phase is stamped at [nowMs].
     */
    @Synchronized
    fun applyLateVerification(
        verification: ResponseVerification,
        threadID: String,
        turnStartMs: Long?,
        nowMs: Long = System.currentTimeMillis()
    ) {
        val cur = lastRequestDebugInfo ?: return
        if (cur.threadID != threadID) return
        // startTimeMs is reset by every beginTurn, so a verdict from an older turn finds a
        // different start and is dropped.
        if (startTimeMs != turnStartMs) return // a newer turn has reset the cache
        // Each call appends another VERIFIED phase to the cached list.
        lastPhases = lastPhases + TurnPhase(TurnPhase.Kind.VERIFIED, Instant.ofEpochMilli(nowMs))
        val newLine = phasesLine(lastPhases) ?: cur.phasesLine
        lastRequestDebugInfo = cur.copy(teeVerification = verification, phasesLine = newLine)
    }

    /** Timing line from the turn start, led by the gate phase when one was stamped. */
    private fun phasesLine(phases: List<TurnPhase>): String? {
        // Null before any turn or with no phases; callers then keep the existing line.
        val longStart = startTimeMs ?: return null
        if (phases.isEmpty()) return null
        // The gate instant from [seedDebugInfo] leads the list, so the line starts with the wait
        // before sending.
        val gate = gateAtMs?.let { TurnPhase(TurnPhase.Kind.GATE, Instant.ofEpochMilli(it)) }
        return TurnPhase.line(Instant.ofEpochMilli(longStart), listOfNotNull(gate) + phases)
    }

    /**
     * Complete the letter with the turn's output, tool calls and timing,
     * preferring the [landed] result's E2EE and verification state; an empty
     * response → an inline error naming what the tools did. Returns the error
     * (if any) for the caller to surface on the originating thread.
     */
    @Synchronized
    fun finishGeneration(
        providerName: String,
        baseURL: String?,
        threadID: String,
        toolCalls: List<ToolCallRecord>,
        landed: RequestResult?,
        nowMs: Long
    ): LlmError? {
        val debugInfo = lastRequestDebugInfo
        // Once an error is recorded, the letter is left as the failing path wrote it.
        if (lastError == null && debugInfo != null) {
            val elapsed = elapsedSeconds(nowMs)
            val firstTokenElapsed = firstTokenTimeMs?.let { ft -> startTimeMs?.let { (ft - it) / 1000.0 } }
            lastRequestDebugInfo = debugInfo.copy(
                responseBody = output.takeIf { it.isNotEmpty() },
                toolCalls = toolCalls.ifEmpty { debugInfo.toolCalls },
                totalDuration = elapsed,
                timeToFirstToken = firstTokenElapsed,
                outputTokens = debugInfo.outputTokens ?: if (output.isNotEmpty()) output.length / 4 else null,
                isE2EEActive = landed?.isE2eeActive ?: debugInfo.isE2EEActive,
                teeVerification = landed?.teeVerification ?: debugInfo.teeVerification
            )
        }

        // A stopped turn never gets the empty-answer error, and whitespace-only output counts as
        // empty.
        if (lastError == null && !cancelled && output.trim().isEmpty()) {
            // Every tool call is counted as a search: 1 gives "1 search", 3 gives "3 searches".
            val n = toolCalls.size
            lastError = LlmError(
                source = LlmError.Source.Provider(providerName),
                userMessage = if (n > 0) {
                    "$providerName ran $n search${if (n == 1) "" else "es"} but didn't write an answer. " +
                        "ask again to retry."
                } else {
                    "$providerName sent an empty answer. ask again to retry."
                },
                url = baseURL
            )
            lastErrorThreadID = threadID
        }
        return lastError
    }

    /** A search retry queued for a user message in a thread. */
    data class PendingSearchRetry(
        val threadID: String,
        val userMessageID: String
    )

    var pendingSearchRetry: PendingSearchRetry? = null

    companion object {
        /**
         * Assemble the wire array. [systemPrompt] leads unless [omitSystemPrompt]
         * is set. The trailing message is the turn's request and is dropped from
         * the history; stored system messages stay out of the wire, and only user
         * and assistant messages are sent.
         *
         * Static (no copy of gen state) so it can be reused mid-generation
         * without touching in-flight flags.
         */
        fun buildWireMessages(
            messages: List<WireMessage>,
            systemPrompt: String,
            maxMessages: Int?,
            omitSystemPrompt: Boolean = false
        ): List<WireMessage> {
            val out = mutableListOf<WireMessage>()
            if (!omitSystemPrompt) out += WireMessage(role = "system", content = systemPrompt)
            // The last message is dropped before system messages are filtered, whatever its role.
            // Empty input gives empty history.
            val history = messages.dropLast(1).filter { it.role != "system" } // drop the trailing request
            // Keep the history tail so the budget trims the OLDEST first;
            // maxMessages counts one slot for the system prompt.
            val tail = maxMessages?.let { history.takeLast(maxOf(0, it - 1)) } ?: history
            for (message in tail) {
                if (message.role == "user" || message.role == "assistant") out += message
            }
            return out
        }

        /**
         * Resolve the template tokens against the given clock so a literal token
         * never reaches a model. {{date}} and {{datetime}} render identically;
         * the one dateLine seam keeps it that way.
         */
        fun resolvePromptTemplates(
            prompt: String,
            now: ZonedDateTime = ZonedDateTime.now(),
            disclosure: ai.galdator.providers.DisclosurePolicy = ai.galdator.providers.DisclosurePolicy(
                ai.galdator.providers.DisclosurePolicy.Tier.PRIVATE,
                now.zone
            )
        ): String {
            val date = disclosure.dateLine(now.toInstant())
            return prompt.replace("{{datetime}}", date).replace("{{date}}", date)
        }

        /**
         * True when the system prompt is sent and embeds a date token — then the
         * prompt carries the time.
         */
        fun wantsTimeNotes(systemPrompt: String, omitSystemPrompt: Boolean): Boolean {
            // An omitted prompt never carries the time, even if it contains the tokens.
            if (omitSystemPrompt) return false
            return systemPrompt.contains("{{date}}") || systemPrompt.contains("{{datetime}}")
        }

        /** Render a send-clock timestamp to the model-facing time context line. */
        fun timeNote(
            sentAtMs: Long,
            disclosure: ai.galdator.providers.DisclosurePolicy = ai.galdator.providers.DisclosurePolicy(
                ai.galdator.providers.DisclosurePolicy.Tier.PRIVATE
            )
        ): String = disclosure.sentAt(java.time.Instant.ofEpochMilli(sentAtMs))
    }
}
