/*
 * One chat message in a thread; every field after timestamp defaults to false or null when not
 * given.
 */
package ai.galdator.chat

data class MessageEntity(
    val id: String,
    val threadId: String,
    val role: String,
    val content: String,
    val timestamp: Long,
    val isE2EE: Boolean = false,
    val sourcesJson: String? = null,
    val generatingTimeMs: Long? = null,
    val status: String? = null,
    val sentBeforeConfirmed: String? = null
)
