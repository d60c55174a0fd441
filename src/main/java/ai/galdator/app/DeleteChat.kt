/*
 * Deletes one chat, chosen by its id, through the given chat repository.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository

internal suspend fun deleteChat(
    repository: ChatRepository,
    id: String,
) {
    repository.delete(id)
}
