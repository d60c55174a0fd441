package ai.galdator.app

/**
 * Decisions about debug-info cards when transcript updates are applied.
 */
object TranscriptApplyPolicy {
    /**
     * True when the transcript is unchanged and a debug-info card newly
     * appears in the tail.
     */
    fun isDebugCardReveal(
        previousTranscript: List<TranscriptItem>,
        previousTail: List<TranscriptItem>,
        transcript: List<TranscriptItem>,
        tail: List<TranscriptItem>,
    ): Boolean {
        // This is structural list equality, so a rebuilt but equal transcript still counts as
        // unchanged.
        val transcriptUnchanged = previousTranscript == transcript
        // Only the first appearance counts. A card already present in the previous tail is not a
        // reveal.
        return transcriptUnchanged &&
            tail.any { it.isDebugInfo } &&
            previousTail.none { it.isDebugInfo }
    }

    /** Strip debug-info cards from the tail. */
    fun handoffTail(tail: List<TranscriptItem>): List<TranscriptItem> =
        tail.filterNot { it.isDebugInfo }

    /** True when the tail carries a debug-info card. */
    fun hasDebugCard(tail: List<TranscriptItem>): Boolean =
        tail.any { it.isDebugInfo }
}
