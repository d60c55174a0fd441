package ai.galdator.chat

/** A thread's most-recent message content, for the sidebar preview. */
data class ThreadPreview(val threadId: String, val content: String)
