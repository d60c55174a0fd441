/*
 * Saves a reply message entity through the repository's addMessage call.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository
import ai.galdator.chat.MessageEntity

internal suspend fun persistReply(repository: ChatRepository, reply: MessageEntity) {
    // Fields go in by position, so their order must follow addMessage's parameters.
    repository.addMessage(
        reply.id, reply.threadId, reply.role, reply.content, reply.timestamp,
        reply.sourcesJson, reply.isE2EE, reply.generatingTimeMs, reply.status, reply.sentBeforeConfirmed,
    )
}
