package ai.galdator.inference

/**
 * The outcome of one turn. The report defaults to an empty TurnReport with every field null or
 * empty, so callers never need a null check.
 */
data class TurnResult(
    val content: String,
    val reasoning: String = "",
    val toolCalls: Map<Int, ToolCallState> = emptyMap(),
    /** True when tool calls were detected from text rather than structured tool calls. */
    val isTextBasedToolCall: Boolean = false,
    /** True when the turn was truncated. */
    val wasTruncated: Boolean = false,
    /** finish_reason reported for the turn. */
    val finishReason: String? = null,
    /** True when streaming ended without a [DONE] marker or a terminal finish_reason. */
    val endedWithoutDone: Boolean = false,
    /** Number of completion tokens, if reported. */
    val completionTokens: Int? = null,
    /** The per-turn provenance record — see [TurnReport]. */
    val report: TurnReport = TurnReport(),
)
