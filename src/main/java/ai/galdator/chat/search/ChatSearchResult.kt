package ai.galdator.chat.search

/**
 * One search hit for a conversation message; [id] is the message id.
 */
data class ChatSearchResult(
    val messageID: String,
    val threadID: String,
    val role: String,
    val timestampMs: Long,
    /** An excerpt of the matching message. */
    val snippet: String,
) {
    /**
     * A computed alias of messageID, so data-class equals and copy ignore it.
     */
    val id: String get() = messageID
}
