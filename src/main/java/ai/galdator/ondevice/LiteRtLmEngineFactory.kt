package ai.galdator.ondevice

import ai.galdator.inference.ConversationReuse
import ai.galdator.inference.KeptConversation
import ai.galdator.inference.LiteRTLiveTools
import ai.galdator.inference.LiteRTToolBridge
import ai.galdator.inference.LocalBenchmark
import ai.galdator.inference.LocalConversationSpec
import ai.galdator.inference.LocalEngineFactory
import ai.galdator.inference.LocalEngineHandle
import ai.galdator.inference.LocalInferenceError
import ai.galdator.inference.LocalRole

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.LlmCapability
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.ModelInfo
import com.google.ai.edge.litertlm.OpenApiTool
import com.google.ai.edge.litertlm.ThinkingConfig
import com.google.ai.edge.litertlm.tool

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Builds the LiteRT-LM message for [role] carrying [text].
 *
 * LiteRT-LM models every turn as a role-specific message ([Message.user], [Message]`.model`, …), so a role
 * has to be carried as the matching factory call rather than an attribute on a shared base message.
 */
internal fun liteRtMessage(role: LocalRole, text: String): Message = when (role) {
    // No else branch, so a new LocalRole fails to compile until it is mapped here.
    LocalRole.SYSTEM -> Message.system(text)
    LocalRole.USER -> Message.user(text)
    LocalRole.MODEL -> Message.model(text)
    // A tool-role message carries its text as contents.
    LocalRole.TOOL -> Message.tool(Contents.of(text))
}

/**
 * Loads a model bundle on the first backend of the ladder that initialises and answers a probe,
 * and opens conversations on it. The backend that worked is remembered per bundle, so the next
 * load tries it first.
 *
 * The device profile (SoC model, hardware) is passed in as strings rather than read here.
 */
class LiteRtLmEngineFactory(
    private val cacheDir: String,
    private val log: (String) -> Unit = {},
    private val nativeLibraryDir: String? = null,
    private val socModel: String = "",
    private val hardware: String = "",
    private val memo: BackendMemo = BackendMemo(File(cacheDir, "backend-verdict.tsv")),
    private val probeTimeoutMs: Long = 180_000,
    private val reuseConversations: Boolean = true,
    private val onNpuUnusable: (modelPath: String, reason: String) -> Unit = { _, _ -> },
    private val loadEvents: EngineLoadEvents = EngineLoadEvents.None,
    /**
     * Threads for the CPU rung, overriding the soc table. Null keeps the table's choice.
     */
    private val cpuThreadsOverride: Int? = null,
    /**
     * An explicit ladder order for non-NPU loads, replacing the profile's. Null uses the profile.
     */
    private val ladderOverride: List<BackendKind>? = null,
    /**
     * Whether engines get an on-disk cache directory per bundle.
     */
    private val diskCache: Boolean = true,
) : LocalEngineFactory {

    // Written on the IO thread that loads the engine and readable from other threads.
    @Volatile
    override var backendLabel: String = label(BackendKind.CPU)
        private set

    override suspend fun open(modelPath: String, contextTokens: Int, requireNpu: Boolean): LocalEngineHandle =
        open(modelPath, contextTokens, requireNpu, false)

    override fun contextTokensFor(modelPath: String, requested: Int, requireNpu: Boolean): Int {
        if (!requireNpu) {
            val profile = ladderOverride ?: BackendLadder.order(socModel, hardware)
            // This mirrors open's non-vision ordering, so the window reported matches the rung
            // most likely to load. With requireNpu the requested window is kept, as open does.
            val first = memo.reorder(profile, BackendMemo.key(modelPath, profile)).firstOrNull()
            if (first != null) return BackendLadder.contextTokens(first, requested)
        }
        return requested
    }

    /**
     * Walks the ladder and keeps the first backend whose engine initialises within the deadline
     * and answers the probe. NPU is explicit and never participates in automatic fallback.
     */
    override suspend fun open(
        modelPath: String,
        contextTokens: Int,
        requireNpu: Boolean,
        vision: Boolean,
    ): LocalEngineHandle =
        withContext(Dispatchers.IO) {
            // Turned on before any engine is built, because the handles read getBenchmarkInfo
            // afterwards.
            ExperimentalFlags.enableBenchmark = true
            val ladder = when {
                requireNpu -> listOf(BackendKind.NPU)
                ladderOverride != null -> ladderOverride
                vision -> BackendLadder.visionOrder(socModel, hardware)
                else -> BackendLadder.order(socModel, hardware)
            }
            // The vision ladder may drop rungs that cannot see. An empty result ends the load
            // here.
            val backends = if (vision) BackendLadder.visionLadder(ladder, requireNpu) else ladder
            if (vision && backends.isEmpty()) {
                throw LocalInferenceError.LoadFailed("this model can't see images on this phone")
            }
            // Checked before the loop because backendFor unwraps nativeLibraryDir for the NPU
            // rung.
            if (requireNpu && nativeLibraryDir == null) {
                throw LocalInferenceError.LoadFailed("this model needs the NPU and no native library directory was given")
            }
            // The key takes the backend list as well as the path, so different ladders for one
            // bundle keep separate verdicts.
            val key = BackendMemo.key(modelPath, backends)
            val trying = memo.reorder(backends, key)
            log("[litert] backends to try: ${trying.joinToString(", ") { label(it) }}")
            var lastFailure: Throwable? = null

            for (kind in trying) {
                val speculate = BackendLadder.wantsSpeculativeDecoding(kind, socModel, hardware) && hasDrafter(modelPath)
                // The flag is process-wide, so it is written on every rung. Otherwise one rung's
                // setting would carry over to the next.
                ExperimentalFlags.enableSpeculativeDecoding = if (speculate) true else null
                // The NPU keeps the requested window; every other rung gets the ladder's window.
                val window = if (requireNpu) contextTokens else BackendLadder.contextTokens(kind, contextTokens)
                // Each bundle gets its own cache directory, created if absent. When diskCache is
                // false, null is passed as the cache directory.
                val loading = if (diskCache) EngineCache.directoryFor(modelPath).also { it.mkdirs() }.path else null
                val config = EngineConfig(
                    modelPath = modelPath,
                    backend = backendFor(kind),
                    visionBackend = if (vision) visionBackendFor(kind) else null,
                    maxNumTokens = window,
                    maxNumImages = if (vision) LocalConversationSpec.MAX_IMAGES_PER_TURN else null,
                    cacheDir = loading,
                )
                val engine = Engine(config)
                val t0 = System.currentTimeMillis()
                // A change of the bundle's cache snapshot during the load means the cache is being rebuilt.
                val bundle = File(modelPath)
                val before = EngineCache.snapshot(bundle)
                loadEvents.began(t0, vision, EngineCache.present(bundle, vision))
                // Polls every CACHE_WATCH_MS (250 ms). It reports the first change it sees, then
                // stops.
                val watchJob = launch {
                    while (isActive) {
                        delay(CACHE_WATCH_MS)
                        if (EngineCache.snapshot(bundle) != before) {
                            loadEvents.rebuildSeen(System.currentTimeMillis())
                            return@launch
                        }
                    }
                }
                // A load that missed its deadline may still run natively; its engine is closed by the
                // late-result handler instead.
                var abandoned = false
                try {
                    // A null result means the deadline passed before initialize returned. The
                    // second lambda runs when that late load finally ends, whether it succeeded or
                    // failed, and closes the engine.
                    val loaded = BlockingDeadline.run(
                        probeTimeoutMs,
                        {
                            try {
                                engine.initialize()
                            } finally {
                                // Stops the cache watch as soon as the native load ends, even when
                                // that is after the deadline.
                                watchJob.cancel()
                            }
                        },
                        { result ->
                            runCatching { engine.close() }
                            log(
                                "[litert] ${label(kind)} load finished after its deadline " +
                                    "(${if (result.isSuccess) "loaded" else "failed"}) — closed"
                            )
                        },
                    ) ?: run {
                        // Marks the engine as still owned by the native load, so the catch below
                        // does not close it while initialisation may be running. The late-result
                        // handler closes it instead.
                        abandoned = true
                        throw LocalInferenceError.LoadFailed("the ${label(kind)} backend did not answer within ${probeTimeoutMs / 1_000}s")
                    }

                    // The probe gets its own deadline of the same length. A null result means it
                    // timed out, and false means it decoded but produced no text.
                    val alive = BlockingDeadline.run(
                        probeTimeoutMs,
                        { engine.probeDecodes() },
                        { result ->
                            runCatching { engine.close() }
                            log(
                                "[litert] ${label(kind)} probe finished after its deadline " +
                                    "(${if (result.isSuccess) "answered" else "failed"}) — closed"
                            )
                        },
                    )
                    // A probe still running natively owns the engine; the late-result handler closes it.
                    if (alive == null) abandoned = true
                    if (alive != true) {
                        throw LocalInferenceError.LoadFailed(
                            if (alive == null) "the ${label(kind)} backend did not answer within ${probeTimeoutMs / 1_000}s"
                            else "the ${label(kind)} backend loaded but produced nothing",
                        )
                    }
                    // The backend is remembered only after the probe passes, so a backend that
                    // initialises but stays silent is never tried first next time.
                    memo.remember(key, kind)
                    backendLabel = label(kind)
                    log("[litert] engine on ${label(kind)}${if (vision) " with vision" else ""}, " +
                        "window ${window} (ready in ${System.currentTimeMillis() - t0}ms)")
                    // The finally block still runs on this return, so the watch stops and the load
                    // is reported as ended.
                    return@withContext Handle(
                        engine = engine,
                        log = log,
                        backend = label(kind),
                        speculative = speculate,
                        reuse = reuseConversations,
                        sees = vision,
                        // Null when the rung kept the requested window.
                        contextTokens = window.takeIf { it != contextTokens },
                    )
                } catch (e: CancellationException) {
                    // A cancelled wait hands the engine to the late-result handler, which closes it.
                    if (!abandoned && isActive) runCatching { engine.close() }
                    throw e
                } catch (e: Throwable) {
                    lastFailure = e
                    // An abandoned engine is skipped here because the late-result handler closes
                    // it. Closing it twice, or closing it mid-initialise, is avoided this way.
                    if (!abandoned) runCatching { engine.close() }
                    log("[litert] ${label(kind)}${if (vision) " with vision" else ""} refused after ${System.currentTimeMillis() - t0}ms: ${e.message}")
                } finally {
                    // Also covers failures before initialize ran its finally. Cancelling twice
                    // does no harm.
                    watchJob.cancel()
                    loadEvents.ended(System.currentTimeMillis())
                }
            }

            // lastFailure is null only when there was no backend to try.
            val reason = lastFailure?.message ?: "no backend could load the model"
            if (requireNpu) {
                // Called before the throw so the caller can switch bundles before the next
                // message.
                onNpuUnusable(modelPath, reason)
                throw LocalInferenceError.LoadFailed(
                    "the Tensor bundle could not start on this phone's NPU ($reason). The general bundle runs instead from the next message — download gemma 4 e2b from where if it is not on this phone.",
                )
            }
            throw LocalInferenceError.LoadFailed(reason)
        }

    private fun hasDrafter(modelPath: String): Boolean = runCatching {
        ModelInfo.from(modelPath).use { (it as? LlmCapability)?.hasSpeculativeDecodingSupport() == true }
    }.onFailure { log("[litert] capabilities unreadable, speculative decoding stays off: ${it.message}") }
        .getOrDefault(false).also { log("[litert] bundle drafter: $it") }

    /**
     * Asks for a one-token reply to "hi": cheap enough to run on every load, and it catches an
     * engine that initialises but produces no text.
     */
    private fun Engine.probeDecodes(): Boolean {
        val conversation = createConversation(
            ConversationConfig(
                maxOutputTokens = 1,
                thinkingConfig = ThinkingConfig(enabled = false),
            ),
        )
        try {
            // Any text part counts as an answer. The reply is capped at one token.
            return conversation.sendMessage("hi").contents.contents
                .filterIsInstance<Content.Text>()
                .isNotEmpty()
        } finally {
            // Runs even if sendMessage throws. A failing close is swallowed so it cannot hide the
            // probe's outcome.
            runCatching { conversation.close() }
        }
    }

    /** The vision backend: the GPU on GPU and NPU rungs and on PowerVR CPU rungs, the CPU otherwise. */
    private fun visionBackendFor(kind: BackendKind): Backend =
        if (kind == BackendKind.GPU || kind == BackendKind.NPU ||
            (kind == BackendKind.CPU && BackendLadder.isPowerVr(socModel))
        ) {
            Backend.GPU()
        } else {
            backendFor(BackendKind.CPU)
        }

    private fun backendFor(kind: BackendKind): Backend {
        return when (kind) {
            BackendKind.GOOGLE_TENSOR -> Backend.GOOGLE_TENSOR()
            // open has already rejected requireNpu without a native library directory at this
            // point.
            BackendKind.NPU -> Backend.NPU(nativeLibraryDir!!)
            BackendKind.GPU -> Backend.GPU()
            BackendKind.CPU -> {
                val profiled = cpuThreadsOverride ?: BackendLadder.cpuThreads(socModel)
                // Null or zero leaves the library's default threading. A positive count is used
                // for both thread arguments.
                if (profiled != null && profiled != 0) {
                    Backend.CPU(profiled, profiled)
                } else {
                    Backend.CPU()
                }
            }
        }
    }

    private companion object {
        const val CACHE_WATCH_MS = 250L

        fun label(kind: BackendKind): String = when (kind) {
            BackendKind.GOOGLE_TENSOR -> "google tensor"
            BackendKind.NPU -> "npu"
            BackendKind.GPU -> "gpu"
            BackendKind.CPU -> "cpu"
        }
    }

    /**
     * @param speculative Whether the bundle ships the drafter and these conversations draft with it.
     */
    private class Handle(
        private val engine: Engine,
        private val log: (String) -> Unit,
        override val backend: String,
        override val speculative: Boolean,
        private val reuse: Boolean,
        /** Whether this engine carries the vision backend. */
        override val sees: Boolean = false,
        /** Non-null when the backend rewrote the requested window. */
        override val contextTokens: Int? = null,
    ) : LocalEngineHandle {
        private var conversation: Conversation? = null

        /** The record of the conversation kept across turns; null when none is kept. */
        private var kept: KeptConversation? = null
        private var lastBenchmark: LocalBenchmark? = null

        /** What [stream] did with the conversation on its most recent call. */
        override var lastConversation: String? = null
            private set

        private val liveTools = LiteRTLiveTools()

        /** Tool calls made since the turn began. */
        private val toolRuns = AtomicInteger(0)

        /** A conversation exists while turns are being fed, including the one kept across them. */
        override val holdsConversation: Boolean
            get() = conversation != null

        override suspend fun stream(spec: LocalConversationSpec, onPiece: suspend (String) -> Unit) {
            // Reset at the start of each turn. The tool shims count into it, and afterTurn
            // receives the total.
            toolRuns.set(0)
            // Reuse needs the option on, requestImages that allow it, a live conversation, and a
            // kept record that matches this spec.
            val reusing = reuse && ConversationReuse.reusable(spec.requestImages) &&
                conversation != null && ConversationReuse.canReuse(kept, spec)
            // Cleared before the turn, so a turn that fails leaves nothing kept.
            kept = null
            lastConversation =
                if (reusing) "reused (${spec.history.size} turns)" else "rebuilt"
            val conv = if (reusing) {
                log("[litert] conversation: reused (${spec.history.size} turns already in the cache)")
                conversation!!
            } else {
                // The previous conversation is closed before a new one is created on the same
                // engine.
                conversation?.let { runCatching { it.close() } }
                val next = liveTools.newConversation()
                val system = spec.systemMessage?.let { Contents.of(it) }
                val messages = spec.history.mapIndexed { index, (turnRole, turnText) ->
                    // Past images are replayed only on user turns of an engine that can see.
                    val turnImages = spec.historyImages.getOrNull(index)
                        ?.takeIf { sees && turnRole == LocalRole.USER }
                        ?.takeIf { it.isNotEmpty() }
                    if (turnImages == null) {
                        liteRtMessage(turnRole, turnText)
                    } else {
                        Message.user(
                            Contents.of(
                                turnImages.map { Content.ImageBytes(it) } +
                                    listOfNotNull(turnText.takeIf { it.isNotEmpty() }?.let(Content::Text)),
                            ),
                        )
                    }
                }
                val tools = spec.tools.map { definition ->
                    OpenApiShim(
                        name = definition.name,
                        descriptionJson = definition.descriptionJson,
                        call = { requested, args -> liveTools.run(next, requested, args) },
                        runs = toolRuns,
                    ).let { tool(it) }
                }
                val config = ConversationConfig(
                    systemInstruction = system,
                    initialMessages = messages,
                    tools = tools,
                    maxOutputTokens = spec.maxOutputTokens,
                    thinkingConfig = ThinkingConfig(enabled = spec.enableThinking),
                )
                // The flag is process-wide, so it is set before every conversation is created.
                ExperimentalFlags.enableConversationConstrainedDecoding = false
                log("[litert] conversation: toolsAttached=${spec.tools.isNotEmpty()} constrained=false")
                engine.createConversation(config).also { conversation = it }
            }
            val reply = StringBuilder()
            // A fresh answer is a fresh measurement.
            lastBenchmark = null
            liveTools.begin(spec.tools)

            return withContext(Dispatchers.IO) {
                try {
                    // Images are dropped when the engine has no vision backend, and the message is
                    // sent as text only.
                    val userImages = spec.userImages.takeIf { sees && it.isNotEmpty() }
                    val message = if (userImages != null) {
                        Message.user(
                            Contents.of(
                                userImages.map { Content.ImageBytes(it) } + Content.Text(spec.userText),
                            ),
                        )
                    } else {
                        Message.user(spec.userText)
                    }
                    conv.sendMessageAsync(message)
                        .collect { chunk ->
                            val piece = chunk.contents.contents
                                .filterIsInstance<Content.Text>()
                                .joinToString("") { it.text }
                            if (piece.isNotEmpty()) {
                                reply.append(piece)
                                onPiece(piece)
                            }
                        }
                } catch (e: CancellationException) {
                    // Stop the native generation so the next turn does not fight it for the conversation.
                    runCatching { conv.cancelProcess() }
                    log("[litert] stream cancelled by the caller")
                    // Reads the benchmark before closing, so benchmark() still has numbers after a
                    // cancelled turn.
                    this@Handle.releaseUnkept()
                    throw e
                } catch (e: Throwable) {
                    log("[litert] stream failed: ${e.stackTraceToString().take(2_000)}")
                    this@Handle.releaseUnkept()
                    throw e
                } finally {
                    liveTools.end()
                }
            }.also {
                // kept is set only when reuse is allowed. afterTurn may still return null, and
                // then the conversation is released below.
                if (reuse && ConversationReuse.reusable(spec.requestImages)) {
                    kept = ConversationReuse.afterTurn(
                        spec, reply.toString(), toolRuns.get(), true,
                    )
                }
                // Covers both reuse being off and afterTurn keeping nothing.
                if (kept == null) releaseUnkept()
            }
        }

        /**
         * Closes the conversation when nothing is kept for it, reading its benchmark first.
         */
        private fun releaseUnkept() {
            // The benchmark must be read before the close, because readBenchmark returns null once
            // conversation is null.
            lastBenchmark = readBenchmark()
            conversation?.let { runCatching { it.close() } }
            conversation = null
        }

        /** The engine's own numbers for the current conversation, or null when unavailable. */
        private fun readBenchmark(): LocalBenchmark? = runCatching {
            val benchmark = conversation?.getBenchmarkInfo() ?: return@runCatching null
            LocalBenchmark(
                benchmark.timeToFirstTokenInSecond,
                benchmark.lastPrefillTokenCount,
                benchmark.lastDecodeTokenCount,
                benchmark.lastPrefillTokensPerSecond,
                benchmark.lastDecodeTokensPerSecond,
            )
        }.getOrNull()

        /**
         * After a release the saved numbers are returned. While a conversation is kept, they are
         * read live from it.
         */
        override fun benchmark(): LocalBenchmark? = lastBenchmark ?: readBenchmark()

        override fun dropKept() {
            kept = null
            conversation?.let { runCatching { it.close() } }
            conversation = null
        }

        /**
         * The conversation is closed before the engine that created it.
         */
        override fun close() {
            runCatching { conversation?.close() }
            conversation = null
            runCatching { engine.close() }
        }
    }

    private class OpenApiShim(
        private val name: String,
        private val descriptionJson: String,
        private val call: suspend (String, String) -> String,
        private val runs: AtomicInteger,
    ) : OpenApiTool {
        override fun getToolDescriptionJsonString(): String =
            LiteRTToolBridge.flatDescription(descriptionJson)

        override fun execute(paramsJsonString: String): String {
            runs.incrementAndGet()
            // execute is a synchronous callback, so the calling thread blocks until the suspend
            // tool call returns. The count is raised before the call, so a call that throws is
            // still counted.
            return runBlocking(Dispatchers.IO) { call(name, paramsJsonString) }
        }
    }
}
