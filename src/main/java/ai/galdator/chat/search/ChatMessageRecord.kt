package ai.galdator.chat.search

/** One indexed message row. */
data class ChatMessageRecord(
    val messageID: String,
    val threadID: String,
    val role: String,
    val timestampMs: Long,
    val content: String,
)
