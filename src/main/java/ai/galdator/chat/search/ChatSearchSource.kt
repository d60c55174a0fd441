package ai.galdator.chat.search

/**
 * The read seam the search index uses over the chat transcript: "which
 * message ids are indexable, and what do their indexed fields hold".
 */
interface ChatSearchSource {
    /** All ids that are currently indexable. */
    suspend fun indexableMessageIDs(): Set<String>

    /**
     * The indexed fields (id, thread, role, timestamp, content) for the
     * requested ids, returning only the ids that are currently indexable.
     * Ids that are not indexable simply come back absent.
     */
    suspend fun records(ids: Set<String>): List<ChatMessageRecord>
}
