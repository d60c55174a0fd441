package ai.galdator.inference

/**
 * Grounding URL caps and the `max_tokens` budget sized from them, kept pure.
 */
object GroundingBudget {
    /** The default context window, in tokens, the on-device budget is sized within. */
    const val measuredContextTokens = 8192

    /** The on-device `max_tokens` ceiling. */
    const val onDeviceMaxTokens = 2048

    /** The on-device `max_tokens` floor. */
    const val braveMinimumTokens = 1024

    /** The on-device grounding URL cap. */
    const val onDeviceURLCap = 5

    /** The generic grounding URL cap. */
    fun urlCap(forCount: Int): Int = minOf(forCount, 10)

    /**
     * The on-device cap of 5 applies whatever the count. For example, 8 URLs give 5 on-device and
     * 8 otherwise.
     */
    fun urlCap(forCount: Int, onDevice: Boolean): Int =
        if (onDevice) minOf(forCount, 5) else urlCap(forCount)

    /**
     * The default `max_tokens` sized from the expected URL count — more sources need a
     * larger answer budget.
     */
    fun maxTokens(forCount: Int): Int = when {
        // 7 URLs fall in the second tier and get 4096.
        forCount <= 5 -> 2048
        forCount <= 10 -> 4096
        else -> 8192
    }

    /**
     * On-device the budget is a quarter of the context window, capped at
     * [onDeviceMaxTokens] and raised to at least [braveMinimumTokens]. Otherwise the
     * URL-count tiers apply.
     */
    fun maxTokens(forCount: Int, onDevice: Boolean, contextTokens: Int = measuredContextTokens): Int =
        if (onDevice) {
            // The floor is applied after the cap. 8192 context gives 2048, 4096 gives 1024, and
            // 2048 gives 512, which is raised to 1024.
            minOf(onDeviceMaxTokens, contextTokens / 4).coerceAtLeast(braveMinimumTokens)
        } else {
            maxTokens(forCount)
        }
}
