package ai.galdator.inference

/**
 * Detects a prompt that was silently truncated before it reached the model: the difference between
 * what we estimate we *sent* and what the model reports it *evaluated* is the evidence.
 *
 * Kept a pure data class so the threshold logic is unit-testable. The estimate is cheap on purpose
 * (chars ÷ 4): the goal is catching a gross mismatch, not measuring to the token.
 *
 * @property sentEstimate estimated input tokens for the request.
 * @property evaluated     tokens the model reports it evaluated.
 */
data class PromptBudget(val sentEstimate: Int, val evaluated: Int) {

    /**
     * True when we sent a non-trivial amount but the model evaluated far less. The floor of
     * [MINIMUM_ESTIMATE_TO_JUDGE] keeps trivial prompts out of it.
     */
    val looksTruncated: Boolean
        get() = sentEstimate >= MINIMUM_ESTIMATE_TO_JUDGE &&
            evaluated < sentEstimate * SUSPICIOUS_RATIO

    /**
     * Example: an estimate of 2,000 is judged, and anything evaluated under 1,200 (2,000 × 0.6)
     * reads as truncated; an estimate of 999 is never judged.
     */
    companion object {
        /** Below this many estimated tokens a prompt is too small for "evaluated far less than sent" to mean much. */
        const val MINIMUM_ESTIMATE_TO_JUDGE = 1_000

        /** "Evaluated less than this fraction of what we sent" reads as truncation, not rounding. */
        const val SUSPICIOUS_RATIO = 0.6

        /**
         * Estimates the tokens a chat request carries in its messages array, as chars ÷ 4.
         *
         * Counts the `content` of each message plus each tool call's function `name` and
         * `arguments`.
         */
        fun estimateSentTokens(messages: List<Map<String, Any?>>): Int {
            var chars = 0
            for (message in messages) {
                // Content that isn't a String, or is missing, adds nothing, so such messages lower
                // the estimate.
                chars += (message["content"] as? String)?.length ?: 0
                // An absent or non-list tool_calls counts as no calls.
                val toolCalls = message["tool_calls"] as? List<*> ?: emptyList<Any>()
                for (call in toolCalls) {
                    // Calls that aren't maps, or that lack a function map, are skipped.
                    val function = (call as? Map<*, *>)?.get("function") as? Map<*, *> ?: continue
                    chars += (function["name"] as? String)?.length ?: 0
                    chars += (function["arguments"] as? String)?.length ?: 0
                }
            }
            // Integer division floors, so 4,003 characters estimate as 1,000 tokens.
            return chars / 4
        }
    }
}
