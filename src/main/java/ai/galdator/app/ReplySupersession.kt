package ai.galdator.app

/**
 * Reply rows superseded by a new answer: dimmed until the new answer has text, then hidden.
 * A value type, so transitions read as a state change on copies, and the swap can't be
 * applied twice. [replyIDs] empty means nothing is superseded.
 */
data class ReplySupersession(
    val replyIDs: Set<String> = emptySet(),
    val swapped: Boolean = false,
) {
    /**
     * history() filters whenever this is true, even before the swap, so dimmed rows are already
     * kept out of the provider's history.
     */
    val isActive: Boolean get() = replyIDs.isNotEmpty()

    /**
     * Dimming ends at the swap; after that visible() hides these rows instead, so a row is never
     * both dimmed and hidden.
     */
    fun isDimmed(id: String) = !swapped && id in replyIDs

    /** What the chat should show now: everything, or without the superseded rows once swapped. */
    fun visible(messages: List<ChatMessage>): List<ChatMessage> =
        if (swapped) messages.filterNot { it.id in replyIDs } else messages

    /** The turn to send as the provider's history - never the superseded rows while they're in play. */
    fun history(messages: List<ChatMessage>): List<ChatMessage> =
        if (isActive) messages.filterNot { it.id in replyIDs } else messages

    /**
     * New reply text arrived: once it is non-empty, the superseded rows are swapped out.
     * Idempotent, so repeats return the same state.
     */
    fun noteText(text: String): ReplySupersession =
        if (!isActive || swapped || text.isEmpty()) this else copy(swapped = true)

    /**
     * Where a completed round leaves the superseded rows, or null when there are none: a
     * deliverable answer replaces them; anything else restores them, so a failure never
     * discards real content.
     */
    fun outcome(failed: Boolean, cancelled: Boolean, output: String): Outcome? = when {
        !isActive -> null
        // Blank output counts as no answer, so a whitespace-only reply restores the old rows
        // instead of replacing them.
        failed || cancelled || output.isBlank() -> Outcome.Restore
        else -> Outcome.Replace(replyIDs)
    }

    sealed interface Outcome {
        data class Replace(val replyIDs: Set<String>) : Outcome
        data object Restore : Outcome
    }
}
