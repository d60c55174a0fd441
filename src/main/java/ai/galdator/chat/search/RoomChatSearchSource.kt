package ai.galdator.chat.search

import ai.galdator.chat.ChatDao
import ai.galdator.chat.MessageEntity

/**
 * The app's [ChatSearchSource]: every Room call is one [ChatDao] method;
 * `MessageEntity` folds to a [ChatMessageRecord] here and never escapes.
 */
class RoomChatSearchSource(
    private val dao: ChatDao,
) : ChatSearchSource {

    override suspend fun indexableMessageIDs(): Set<String> =
        dao.indexableMessageIds().toSet()

    /**
     * The indexable set is read once per call, and any id outside it is dropped.
     */
    override suspend fun records(ids: Set<String>): List<ChatMessageRecord> {
        // Intersect with the indexable ids so only indexable messages are returned.
        val indexable = indexableMessageIDs()
        // Batches of at most 500 ids, e.g. 1,201 ids make three dao calls.
        return ids.chunked(500)
            .flatMap { dao.messagesByIds(it) }
            .filter { it.id in indexable }
            .map { ChatMessageRecord(it.id, it.threadId, it.role, it.timestamp, it.content) }
    }
}
