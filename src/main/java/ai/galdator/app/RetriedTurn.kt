package ai.galdator.app

import ai.galdator.chat.ReplyStatus

/**
 * A history turn detached for a regenerating retry, so the old reply can be restored (or
 * swapped for the new one) if the retry doesn't deliver. Immutable: the restore fallback
 * belongs to the turn, not to a mutable field.
 */
class RetriedTurn(
    val messages: List<ChatMessage>,
    val offers: Map<String, String>,
    // Every reply row (text-reply group) of the detached turn - a tool-calling turn has several.
    val replyIds: List<String>,
    val restorable: Boolean,
) {
    companion object {
        // Reply states that are not worth restoring.
        private val NOT_RESTORABLE = setOf(
            ReplyStatus.INTERRUPTED, ReplyStatus.FAILED, ReplyStatus.DECRYPT_FAILED,
        )

        /**
         * @param chat          the whole pre-retry conversation - the revert state
         * @param replaced      the detached suffix: the replies plus the question they answer
         * @param offers        kept with the turn
         */
        fun of(chat: List<ChatMessage>, replaced: List<ChatMessage>, offers: Map<String, String>): RetriedTurn {
            // Text replies only, tool rows are left out. Every text-reply group, not just the first.
            val replies = replaced.filter { it.role == "assistant" && it.toolCall == null }
            // A missing or unknown status counts as complete.
            val delivered = replies.any { reply ->
                reply.text.isNotBlank() &&
                        (ReplyStatus.fromRaw(reply.status) ?: ReplyStatus.COMPLETE) !in NOT_RESTORABLE
            }
            // messages is the whole pre-retry chat, not just the detached suffix. restorable is
            // true if any one text reply has non-blank text and a status outside NOT_RESTORABLE.
            // Tool rows never count.
            return RetriedTurn(chat, offers, replies.map { it.id }, delivered)
        }
    }
}
