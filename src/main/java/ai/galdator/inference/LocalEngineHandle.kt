package ai.galdator.inference

/**
 * Only stream, close and benchmark must be written. The defaults report no kept conversation, no
 * window, no vision, an unknown backend and no speculation, so an engine overrides only what it
 * supports.
 */
interface LocalEngineHandle {
    /**
     * Build the conversation from [spec] and stream the turn's text pieces into [onPiece].
     * Throwing here means the turn failed.
     */
    suspend fun stream(spec: LocalConversationSpec, onPiece: suspend (String) -> Unit)

    /** Drops whatever conversation state the engine keeps between turns. */
    fun dropKept() {}

    /** The conversation the engine last held, or null. */
    val lastConversation: String? get() = null

    /** True while the engine holds a live conversation. */
    val holdsConversation: Boolean get() = false

    /** Close the engine and free its resources. */
    fun close()

    /** This engine's context window in tokens, or null when it doesn't report one. */
    val contextTokens: Int? get() = null

    /** True when this engine can take image turns. */
    val sees: Boolean get() = false

    /** The backend the engine actually engaged, or null when unknown. */
    val backend: String? get() = null

    /** True when this engine runs speculative decoding. */
    val speculative: Boolean get() = false

    /** Benchmark the open engine. */
    fun benchmark(): LocalBenchmark?
}
