/*
 * Holds one chat message as an immutable value, with role and text required and every other field
 * defaulted so callers may omit it.
 */
package ai.galdator.app

import ai.galdator.inference.GroundingSource

/**
 * All fields are val, so any change, such as appending streamed text, needs a new instance via the
 * generated copy.
 */
data class ChatMessage(
    val role: String,
    val text: String,
    val reasoning: String = "",
    val streaming: Boolean = false,
    val toolCall: String? = null,
    val id: String = "",
    val createdAtMs: Long = 0L,
    val sources: List<GroundingSource> = emptyList(),
    val isE2EE: Boolean = false,
    val generatingTimeMs: Long? = null,
    /** Images attached to this message. */
    val images: List<ChatImage> = emptyList(),
    val marker: String? = null,
    val sentBeforeConfirmed: String? = null,
    val status: String? = null,
)
