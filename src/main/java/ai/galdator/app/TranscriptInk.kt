package ai.galdator.app

/**
 * Ink extent below the prompt.
 *
 * Unbounded when a visible tail continues past the viewport; otherwise the
 * distance from [promptBottom] to the end of the last visible tail item, or
 * zero without one.
 */
object TranscriptInk {
    /**
     * Example: prompt bottom 400 and tail end 520 give 120. A tail ending above the prompt gives
     * zero.
     */
    fun below(
        promptBottom: Double,
        lastVisibleTailEnd: Double?,
        tailContinuesPastViewport: Boolean,
    ): Double =
        if (lastVisibleTailEnd != null && tailContinuesPastViewport) Double.POSITIVE_INFINITY
        else maxOf(0.0, (lastVisibleTailEnd ?: promptBottom) - promptBottom)
}
