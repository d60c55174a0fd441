package ai.galdator.chat

/**
 * Platform-independent thread entity used by the chat store.
 */
data class ThreadEntity(
    val id: String,
    val title: String? = null,
    val timestamp: Long,
)
