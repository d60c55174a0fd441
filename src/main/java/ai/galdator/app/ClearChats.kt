/*
 * Deletes all stored chats through the repository, so it must be called from a coroutine.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository

internal suspend fun clearChats(repository: ChatRepository) {
    repository.deleteAll()
}
