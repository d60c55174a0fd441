package ai.galdator.app

import ai.galdator.chat.ChatRepository

/** Threads the repository's fallback search matches for [query]. */
internal suspend fun fallbackThreadsMatching(
    repository: ChatRepository,
    query: String,
): Set<String>? = repository.fallbackThreadsMatching(query)
