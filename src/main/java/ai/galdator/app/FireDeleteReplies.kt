/*
 * Forwards the list of reply ids unchanged to the repository's reply deletion.
 */
package ai.galdator.app

import ai.galdator.chat.ChatRepository

internal suspend fun fireDeleteReplies(repository: ChatRepository, ids: List<String>) {
    repository.deleteReplies(ids)
}
