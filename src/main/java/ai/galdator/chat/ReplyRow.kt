package ai.galdator.chat

/**
 * Status-driven assistant-row state. Pure projection of a reply for the UI.
 */
data class ReplyRow(
    val status: ReplyStatus,
    val content: String,
    val sources: Int,
    val sentBeforeConfirmed: String?,  // raw sentBeforeConfirmed value, see SentBeforeConfirmed
)
