package ai.galdator.app

import ai.galdator.chat.ChatRepository
import ai.galdator.chat.MessageEntity
import kotlinx.coroutines.flow.first

/** Loads a chat's current messages. */
internal suspend fun loadMessages(repo: ChatRepository, id: String): List<MessageEntity> =
    repo.messages(id).first()
