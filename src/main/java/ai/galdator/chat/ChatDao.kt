package ai.galdator.chat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
public interface ChatDao {
    @Query("SELECT * FROM threads ORDER BY timestamp DESC")
    public fun observeThreads(): Flow<List<ThreadEntity>>

    /**
     * Rows with equal timestamps come back in no guaranteed order, so two messages stamped in the
     * same millisecond may swap between emissions.
     */
    @Query("SELECT * FROM messages WHERE threadId = :threadId ORDER BY timestamp ASC")
    public fun observeMessages(threadId: String): Flow<List<MessageEntity>>

    /**
     * Attachments for a thread, oldest message first and by idx within a
     * message.
     */
    @Query(
        "SELECT a.* FROM attachments a JOIN messages m ON a.message_id = m.id " +
            "WHERE m.threadId = :threadId ORDER BY m.timestamp ASC, a.idx ASC"
    )
    public fun observeAttachments(threadId: String): Flow<List<AttachmentEntity>>

    /**
     * Attachments belonging to the given messages.
     */
    @Query("SELECT * FROM attachments WHERE message_id IN (:messageIds)")
    public suspend fun attachmentsFor(messageIds: List<String>): List<AttachmentEntity>

    /**
     * Removes only the thread row; message rows are not deleted by this statement.
     */
    @Transaction
    @Query("DELETE FROM threads WHERE id = :id")
    public suspend fun deleteThread(id: String)

    @Query("DELETE FROM messages")
    public suspend fun deleteAllMessages()

    @Query("DELETE FROM threads")
    public suspend fun deleteAllThreads()

    /**
     * An empty id list matches no rows.
     */
    @Query("DELETE FROM messages WHERE id IN (:ids)")
    public suspend fun deleteMessages(ids: List<String>)

    /**
     * ABORT makes a duplicate id throw; inside insertChat that rolls back the whole transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public suspend fun insertThread(thread: ThreadEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    public suspend fun insertMessages(messages: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    public suspend fun insertAttachments(attachments: List<AttachmentEntity>)

    /**
     * Inserts a thread and its messages in one transaction.
     */
    @Transaction
    public suspend fun insertChat(thread: ThreadEntity, messages: List<MessageEntity>) {
        // If either insert throws, neither the thread nor any message is kept.
        insertThread(thread)
        insertMessages(messages)
    }

    /**
     * Inserts a thread, its messages and their attachments in one
     * transaction; the attachment insert is skipped when there are none.
     */
    @Transaction
    public suspend fun insertChat(
        thread: ThreadEntity,
        messages: List<MessageEntity>,
        attachments: List<AttachmentEntity>
    ) {
        insertThread(thread)
        insertMessages(messages)
        if (attachments.isNotEmpty()) {
            insertAttachments(attachments)
        }
    }

    /**
     * REPLACE rewrites every column, so nullable fields left null on the new entity are cleared in
     * the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public suspend fun upsertMessage(message: MessageEntity)

    /**
     * Inserts a thread row, replacing an existing one with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public suspend fun upsertThread(thread: ThreadEntity)

    /**
     * Sets the thread title only if it is still NULL.
     */
    @Query("UPDATE threads SET title = :title WHERE id = :id AND title IS NULL")
    public suspend fun setTitleIfNone(id: String, title: String)

    /**
     * Writes the thread and its first message in one transaction.
     */
    @Transaction
    public suspend fun startThread(thread: ThreadEntity, first: MessageEntity) {
        // Replacing an existing thread also overwrites its title, to NULL if thread.title is null,
        // after which setTitleIfNone can set it again.
        upsertThread(thread)
        upsertMessage(first)
    }

    /**
     * Deletes the superseded messages, re-stamps the question to [askedAt]
     * and writes the reply, all in one transaction.
     */
    @Transaction
    public suspend fun supersede(oldIds: List<String>, questionId: String, askedAt: Long, reply: MessageEntity) {
        // The delete runs first so that a reply whose id is in oldIds is written again by the
        // upsert. If questionId is in oldIds, the timestamp update matches nothing.
        deleteMessages(oldIds)
        setTimestamp(questionId, askedAt)
        upsertMessage(reply)
    }

    /**
     * No-op for unknown ids.
     */
    @Query("UPDATE messages SET timestamp = :timestamp WHERE id = :id")
    public suspend fun setTimestamp(id: String, timestamp: Long)

    /**
     * Renames a thread. No-op for unknown ids; the thread timestamp is left
     * untouched.
     */
    @Query("UPDATE threads SET title = :title WHERE id = :id")
    public suspend fun setTitle(id: String, title: String)

    /**
     * Replaces a message's content. A no-op for unknown ids.
     */
    @Query("UPDATE messages SET content = :content WHERE id = :id")
    public suspend fun updateContent(id: String, content: String)

    /**
     * Deletes a thread's messages stamped at or after [sinceMs].
     */
    @Transaction
    @Query("DELETE FROM messages WHERE threadId = :threadId AND timestamp >= :sinceMs")
    public suspend fun deleteMessagesSince(threadId: String, sinceMs: Long)

    /**
     * Same ordering as observeMessages, so equal timestamps have no fixed order.
     */
    @Transaction
    @Query("SELECT * FROM messages WHERE threadId = :threadId ORDER BY timestamp ASC")
    public suspend fun messages(threadId: String): List<MessageEntity>

    @Transaction
    @Query("SELECT * FROM messages WHERE id IN (:ids)")
    public suspend fun messagesByIds(ids: List<String>): List<MessageEntity>

    /**
     * Paths of all stored attachment files.
     */
    @Query("SELECT path FROM attachments")
    public suspend fun attachmentPaths(): List<String>

    /**
     * Ids of the messages handed to the indexing pipeline.
     */
    @Query("SELECT id FROM messages")
    public suspend fun indexableMessageIds(): List<String>

    /**
     * Reactive thread list, newest first.
     */
    @Transaction
    @Query("SELECT * FROM threads ORDER BY timestamp DESC")
    public fun observeThreadsWithMessages(): Flow<List<ThreadEntity>>

    /**
     * Reactive history previews, one row per thread, newest first.
     */
    @Query(
        "SELECT t.id, t.title, t.timestamp AS updatedAt,\n" +
            "    (SELECT m.content FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp ASC LIMIT 1) AS firstMessage,\n" +
            "    (SELECT m.timestamp FROM messages m WHERE m.threadId = t.id AND m.timestamp > 0 ORDER BY m.timestamp DESC LIMIT 1) AS lastActivity,\n" +
            "    (CASE WHEN (SELECT m.role FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp DESC LIMIT 1) = 'assistant'\n" +
            "          THEN (SELECT m.id FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp DESC LIMIT 1) END) AS lastAssistantMessageId,\n" +
            "    (SELECT m.content FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp DESC LIMIT 1) AS lastMessage,\n" +
            "    (SELECT COUNT(*) FROM messages m WHERE m.threadId = t.id) AS messageCount,\n" +
            "    (SELECT COUNT(*) FROM attachments a JOIN messages m ON a.message_id = m.id WHERE m.threadId = t.id) AS attachmentCount\n" +
            "FROM threads t ORDER BY t.timestamp DESC"
    )
    /**
     * updatedAt is the thread's own timestamp, not its newest message's. lastActivity ignores
     * timestamps of 0 or below and is NULL when every message has one. lastAssistantMessageId is
     * set only when the newest message's role is 'assistant'. A thread with no messages gets NULL
     * first and last content and counts of 0.
     */
    public fun observePreviews(): Flow<List<ThreadPreview>>

    /**
     * Thread ids whose title, first message or last message match [needle].
     * `:needle` must already be LIKE-escaped with backslashes and wrapped in
     * % wildcards.
     */
    @Query(
        "SELECT DISTINCT t.id FROM threads t\n" +
            "LEFT JOIN messages fm ON fm.threadId = t.id\n" +
            "  AND fm.timestamp = (SELECT MIN(timestamp) FROM messages WHERE threadId = t.id)\n" +
            "LEFT JOIN messages lm ON lm.threadId = t.id\n" +
            "  AND lm.timestamp = (SELECT MAX(timestamp) FROM messages WHERE threadId = t.id)\n" +
            "WHERE t.title LIKE :needle ESCAPE '\\'\n" +
            "   OR fm.content LIKE :needle ESCAPE '\\'\n" + "   OR lm.content LIKE :needle ESCAPE '\\'"
    )
    /**
     * Example: to find "50%", pass "%50\%%". The LEFT JOINs keep threads with no messages, so
     * these can still match on title. Several messages sharing the first or last timestamp are all
     * tested, and DISTINCT keeps one id per thread.
     */
    public suspend fun threadIdsWithContent(needle: String): List<String>

    /**
     * Whether a thread with [id] exists.
     */
    @Transaction
    @Query("SELECT EXISTS(SELECT 1 FROM threads WHERE id = :id)")
    public suspend fun threadExists(id: String): Boolean

    /**
     * Rewrites sentBeforeConfirmed markers from [from] to [to]. Returns rows
     * affected.
     */
    @Query(
        "UPDATE messages SET sentBeforeConfirmed = :to\n" +
            "WHERE sentBeforeConfirmed = :from\n" +
            "AND role = (SELECT role FROM messages WHERE id = :from)"
    )
    /**
     * Only rows whose role equals the role of message [from] are rewritten. If no message has that
     * id, the subquery yields NULL, no row matches and 0 is returned.
     */
    public suspend fun rewriteSentBeforeConfirmed(from: String, to: String?): Int
}
