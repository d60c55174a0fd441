package ai.galdator.inference

/**
 * Inference defaults in one place.
 */
object LocalDefaults {
    /** Output token ceiling for every ordinary turn, whatever the model. */
    const val MAX_TOKENS = 4800
    /** Thinking stays off for every model. */
    const val ENABLE_THINKING = false
    /** Tool rounds allowed per turn. */
    const val MAX_TOOL_ROUNDS = 2
}
