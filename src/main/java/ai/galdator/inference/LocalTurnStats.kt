package ai.galdator.inference

/**
 * These are figures for one turn only; nothing here accumulates across turns.
 */
data class LocalTurnStats(
    /** Engine backend the native reports. */
    val backend: String,
    /** Whether speculative decoding ran this turn. */
    val speculative: Boolean,
    /** Prompt tokens prefilled this turn. */
    val prefillTokens: Int,
    /** Prefill speed in tokens per second. */
    val prefillTokensPerSecond: Double,
)
