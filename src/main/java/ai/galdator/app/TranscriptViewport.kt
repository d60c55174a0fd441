package ai.galdator.app

/** How the transcript moves itself while content changes. */
sealed interface TranscriptViewport {
    /** Keep the bottom in view, using the given pin mode. */
    data class PinToEnd(val mode: PinMode) : TranscriptViewport

    /** Keep the viewport at the given position. */
    data class Hold(val y: Double) : TranscriptViewport

    /** The reader owns the position. */
    data object Free : TranscriptViewport

    companion object {
        /** What the viewport should be doing for the transcript as it stands. A hold at [holdY] applies
         *  until [holdUntil] and takes precedence over pinning. */
        @Suppress("LongParameterList")
        fun resolve(
            generating: Boolean,
            interrupted: Boolean,
            now: Double,
            settleUntil: Double,
            holdY: Double?,
            holdUntil: Double,
        ): TranscriptViewport =
            when {
                // Order matters: a live hold beats streaming, streaming beats settling. Once
                // holdUntil passes, holdY is ignored even if set.
                holdY != null && now < holdUntil -> Hold(holdY)
                generating && !interrupted -> PinToEnd(PinMode.THROTTLED)
                // Reached when not streaming or when interrupted: pin without throttling until
                // settleUntil, then the reader owns the position.
                now < settleUntil -> PinToEnd(PinMode.IMMEDIATE)
                else -> Free
            }
    }
}
