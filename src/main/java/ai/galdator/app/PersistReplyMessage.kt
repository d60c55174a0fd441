/*
 * Stores a reply message by passing its fields, from id through sentBeforeConfirmed, to the
 * repository's addMessage.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository
import ai.galdator.chat.MessageEntity

internal suspend fun persistReplyMessage(repository: ChatRepository, reply: MessageEntity) {
    // Arguments are positional, so keep this order matching addMessage's parameters.
    repository.addMessage(
        reply.id, reply.threadId, reply.role, reply.content, reply.timestamp,
        reply.sourcesJson, reply.isE2EE, reply.generatingTimeMs, reply.status, reply.sentBeforeConfirmed,
    )
}
