/*
 * Declares the suspend operations of a chat message index: adding records, removing them by
 * thread, by message IDs or all at once, listing indexed IDs, searching, and reading messages near
 * a time in a thread.
 */
package ai.galdator.chat.search

interface ChatSearchIndexing {
    suspend fun index(records: List<ChatMessageRecord>)

    suspend fun removeThread(threadID: String)

    suspend fun remove(messageIDs: List<String>)

    /** Removes deleted messages; by default the same as [remove]. */
    suspend fun removeDeleted(messageIDs: List<String>) = remove(messageIDs)

    suspend fun removeAll()

    suspend fun indexedMessageIDs(): Set<String>

    /**
     * With only a query, this returns up to 50 thread-level results that match every term.
     */
    suspend fun search(
        query: String,
        granularity: ChatSearchGranularity = ChatSearchGranularity.THREADS,
        limit: Int = 50,
        sinceMs: Long? = null,
        excludingThread: String? = null,
        mode: ChatSearchMatchMode = ChatSearchMatchMode.ALL_TERMS,
    ): List<ChatSearchResult>

    suspend fun following(threadID: String, afterMs: Long): ChatSearchResult?

    suspend fun window(threadID: String, aroundMs: Long, before: Int, after: Int): List<ChatSearchResult>
}
