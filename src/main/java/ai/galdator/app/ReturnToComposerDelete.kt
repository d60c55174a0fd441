/*
 * Calls the repository's deleteReplies with only the question id, wrapped in a one-element list.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository

internal suspend fun returnToComposerDelete(repository: ChatRepository, questionId: String) {
    repository.deleteReplies(listOf(questionId))
}
