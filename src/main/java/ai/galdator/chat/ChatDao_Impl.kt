/*
 * Maps each ChatDao call onto SQL over the threads, messages and attachments tables. Reads prepare
 * a statement, bind arguments by 1-based index and turn rows into entities through the shared
 * __readThreads, __readMessages and __readAttachments mappers, which look up columns by name.
 * Plain writes go through __write, and single-column reads go through __readStrings. List
 * arguments expand into one placeholder per item, and __bindTexts binds them in the same order.
 * Each prepared statement is closed by use when its block ends, even when the block throws.
 */
package ai.galdator.chat

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The DAO behind [ChatDatabase_Impl], in the form Room 2.8 generates: every call runs on a pooled
 * connection through [performSuspending], the `@Transaction` bodies of [ChatDao] run inside
 * [performInTransactionSuspending], and each Flow re-runs its query when the invalidation tracker
 * reports a write to one of the tables it reads.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:class-naming", "ktlint:standard:property-naming", "ktlint:standard:filename")
public class ChatDao_Impl(
    __db: RoomDatabase,
) : ChatDao {
    /**
     * Every query, flow and transaction below runs against this database; the DAO holds no other
     * state besides the adapters.
     */
    private val __db: RoomDatabase = __db

    /**
     * The adapters are built once per DAO and reused on every call, so a write allocates no
     * adapter of its own.
     */
    private val __insertAdapterOfThreadEntity: EntityInsertAdapter<ThreadEntity> = ThreadInsertAdapter()

    /**
     * Upserts go through their own adapter, kept apart from the plain insert adapter for the same
     * entity.
     */
    private val __upsertAdapterOfThreadEntity: EntityInsertAdapter<ThreadEntity> = ThreadUpsertAdapter()

    private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> = MessageInsertAdapter()

    private val __upsertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> = MessageUpsertAdapter()

    private val __insertAdapterOfAttachmentEntity: EntityInsertAdapter<AttachmentEntity> = AttachmentInsertAdapter()

    /**
     * Emits the full thread list, newest timestamp first, each time the threads table is written.
     */
    public override fun observeThreads(): Flow<List<ThreadEntity>> {
        val _sql: String = "SELECT * FROM threads ORDER BY timestamp DESC"
        // Only threads is watched, so writes to messages alone never re-run this query.
        return createFlow(__db, false, arrayOf("threads")) { _connection ->
            _connection.prepare(_sql).use { _stmt -> __readThreads(_stmt) }
        }
    }

    public override fun observeMessages(threadId: String): Flow<List<MessageEntity>> {
        val _sql: String = "SELECT * FROM messages WHERE threadId = ? ORDER BY timestamp ASC"
        // The query reads only messages, so a write there re-runs it even when the write touches a
        // different thread.
        return createFlow(__db, false, arrayOf("messages")) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                _stmt.bindText(1, threadId)
                __readMessages(_stmt)
            }
        }
    }

    public override fun observeAttachments(threadId: String): Flow<List<AttachmentEntity>> {
        // Rows come out in conversation order: by their message's timestamp, then by idx within
        // one message.
        val _sql: String = "SELECT a.* FROM attachments a JOIN messages m ON a.message_id = m.id WHERE m.threadId = ? ORDER BY m.timestamp ASC, a.idx ASC"
        // Both tables are watched because the JOIN reads messages.threadId and messages.timestamp;
        // moving or deleting a message must refresh the attachment list.
        return createFlow(__db, false, arrayOf("attachments", "messages")) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                _stmt.bindText(1, threadId)
                __readAttachments(_stmt)
            }
        }
    }

    public override suspend fun attachmentsFor(messageIds: List<String>): List<AttachmentEntity> {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM attachments WHERE message_id IN (")
        // One ? per id, so three ids give IN (?,?,?). An empty list gives IN (), which SQLite
        // accepts and which matches no row. The count is bounded by SQLite's host-parameter limit.
        appendPlaceholders(_stringBuilder, messageIds.size)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // The flags are read-only and no transaction, a single SELECT needs no transaction of its
        // own.
        return performSuspending(__db, true, false) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                __bindTexts(_stmt, 1, messageIds)
                __readAttachments(_stmt)
            }
        }
    }

    /**
     * Removes only the thread row; whatever happens to its messages depends on the schema's
     * foreign keys, not on this statement.
     */
    public override suspend fun deleteThread(id: String): Unit = __write("DELETE FROM threads WHERE id = ?") { _stmt ->
        _stmt.bindText(1, id)
    }

    /**
     * The bind lambda is empty because the statement has no parameters.
     */
    public override suspend fun deleteAllMessages(): Unit = __write("DELETE FROM messages") {}

    public override suspend fun deleteAllThreads(): Unit = __write("DELETE FROM threads") {}

    public override suspend fun deleteMessages(ids: List<String>) {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("DELETE FROM messages WHERE id IN (")
        appendPlaceholders(_stringBuilder, ids.size)
        _stringBuilder.append(")")
        // The placeholder count and the bound values both come from ids, so they always line up.
        __write(_stringBuilder.toString()) { _stmt -> __bindTexts(_stmt, 1, ids) }
    }

    /**
     * Runs as a write in its own transaction, so a thread insert is atomic even outside
     * insertChat.
     */
    public override suspend fun insertThread(thread: ThreadEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfThreadEntity.insert(_connection, thread)
    }

    public override suspend fun insertMessages(messages: List<MessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfMessageEntity.insert(_connection, messages)
    }

    public override suspend fun insertAttachments(attachments: List<AttachmentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfAttachmentEntity.insert(_connection, attachments)
    }

    /**
     * Runs the interface's own insertChat body inside one transaction, so its inserts commit
     * together or, if any step throws, not at all.
     */
    public override suspend fun insertChat(thread: ThreadEntity, messages: List<MessageEntity>): Unit = performInTransactionSuspending(__db) {
        super@ChatDao_Impl.insertChat(thread, messages)
    }

    public override suspend fun insertChat(
        thread: ThreadEntity,
        messages: List<MessageEntity>,
        attachments: List<AttachmentEntity>,
    ): Unit = performInTransactionSuspending(__db) {
        // Same wrapping as the two-list overload: thread, messages and attachment rows commit as
        // one unit.
        super@ChatDao_Impl.insertChat(thread, messages, attachments)
    }

    public override suspend fun upsertMessage(message: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfMessageEntity.insert(_connection, message)
    }

    public override suspend fun upsertThread(thread: ThreadEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __upsertAdapterOfThreadEntity.insert(_connection, thread)
    }

    /**
     * The title IS NULL guard makes this a first-write-wins update. Once a title is set, later
     * calls change no row.
     */
    public override suspend fun setTitleIfNone(id: String, title: String): Unit = __write("UPDATE threads SET title = ? WHERE id = ? AND title IS NULL") { _stmt ->
        _stmt.bindText(1, title)
        _stmt.bindText(2, id)
    }

    /**
     * The interface body for starting a thread runs in one transaction, so the thread never exists
     * without its first message, or the reverse.
     */
    public override suspend fun startThread(thread: ThreadEntity, first: MessageEntity): Unit = performInTransactionSuspending(__db) {
        super@ChatDao_Impl.startThread(thread, first)
    }

    /**
     * The old messages and the reply are handled by the interface's body inside one transaction,
     * so observers never see a half-applied replacement.
     */
    public override suspend fun supersede(oldIds: List<String>, questionId: String, askedAt: Long, reply: MessageEntity): Unit = performInTransactionSuspending(__db) {
        super@ChatDao_Impl.supersede(oldIds, questionId, askedAt, reply)
    }

    public override suspend fun setTimestamp(id: String, timestamp: Long): Unit = __write("UPDATE messages SET timestamp = ? WHERE id = ?") { _stmt ->
        _stmt.bindLong(1, timestamp)
        _stmt.bindText(2, id)
    }

    public override suspend fun setTitle(id: String, title: String): Unit = __write("UPDATE threads SET title = ? WHERE id = ?") { _stmt ->
        _stmt.bindText(1, title)
        _stmt.bindText(2, id)
    }

    public override suspend fun updateContent(id: String, content: String): Unit = __write("UPDATE messages SET content = ? WHERE id = ?") { _stmt ->
        _stmt.bindText(1, content)
        _stmt.bindText(2, id)
    }

    /**
     * The comparison is >=, so with sinceMs = 1000 a message stamped exactly 1000 is deleted along
     * with every later one in that thread.
     */
    public override suspend fun deleteMessagesSince(threadId: String, sinceMs: Long): Unit = __write("DELETE FROM messages WHERE threadId = ? AND timestamp >= ?") { _stmt ->
        _stmt.bindText(1, threadId)
        _stmt.bindLong(2, sinceMs)
    }

    public override suspend fun messages(threadId: String): List<MessageEntity> {
        val _sql: String = "SELECT * FROM messages WHERE threadId = ? ORDER BY timestamp ASC"
        // Unlike attachmentsFor, this read passes true for the transaction flag, so it runs inside
        // a read transaction.
        return performSuspending(__db, true, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                _stmt.bindText(1, threadId)
                __readMessages(_stmt)
            }
        }
    }

    public override suspend fun messagesByIds(ids: List<String>): List<MessageEntity> {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT * FROM messages WHERE id IN (")
        appendPlaceholders(_stringBuilder, ids.size)
        _stringBuilder.append(")")
        // The statement text depends on ids.size, so each call builds and prepares its own SQL.
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, true, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                __bindTexts(_stmt, 1, ids)
                __readMessages(_stmt)
            }
        }
    }

    /**
     * Returns every stored attachment path across all threads, with no ordering.
     */
    public override suspend fun attachmentPaths(): List<String> = __readStrings("SELECT path FROM attachments")

    public override suspend fun indexableMessageIds(): List<String> = __readStrings("SELECT id FROM messages")

    public override fun observeThreadsWithMessages(): Flow<List<ThreadEntity>> {
        val _sql: String = "SELECT * FROM threads ORDER BY timestamp DESC"
        // This is the same query and table set as observeThreads, but the flow's reads run inside
        // a transaction.
        return createFlow(__db, true, arrayOf("threads")) { _connection ->
            _connection.prepare(_sql).use { _stmt -> __readThreads(_stmt) }
        }
    }

    /**
     * The preview row keeps the thread id and its newest message's content (`lastMessage`), the
     * sidebar text; a thread with no messages previews as empty text.
     */
    public override fun observePreviews(): Flow<List<ThreadPreview>> {
        // Each per-thread column is a correlated scalar subquery, so a thread with no messages
        // gets NULL for the content and id columns and 0 for the counts.
        val _sql: String = "SELECT t.id, t.title, t.timestamp AS updatedAt,\n" +
            "    (SELECT m.content FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp ASC LIMIT 1) AS firstMessage,\n" +
            "    (SELECT m.timestamp FROM messages m WHERE m.threadId = t.id AND m.timestamp > 0 ORDER BY m.timestamp DESC LIMIT 1) AS lastActivity,\n" +
            "    (CASE WHEN (SELECT m.role FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp DESC LIMIT 1) = 'assistant'\n" +
            "          THEN (SELECT m.id FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp DESC LIMIT 1) END) AS lastAssistantMessageId,\n" +
            "    (SELECT m.content FROM messages m WHERE m.threadId = t.id ORDER BY m.timestamp DESC LIMIT 1) AS lastMessage,\n" +
            "    (SELECT COUNT(*) FROM messages m WHERE m.threadId = t.id) AS messageCount,\n" +
            "    (SELECT COUNT(*) FROM attachments a JOIN messages m ON a.message_id = m.id WHERE m.threadId = t.id) AS attachmentCount\n" +
            "FROM threads t ORDER BY t.timestamp DESC"
        // The subqueries read messages and attachments and the outer query reads threads, so a
        // write to any of the three re-runs the whole preview list.
        return createFlow(__db, false, arrayOf("messages", "attachments", "threads")) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                // Columns are looked up by alias, so reordering the SELECT list does not break the
                // mapping.
                val _columnIndexOfLastMessage: Int = getColumnIndexOrThrow(_stmt, "lastMessage")
                val _result: MutableList<ThreadPreview> = mutableListOf()
                while (_stmt.step()) {
                    val _tmpContent: String = if (_stmt.isNull(_columnIndexOfLastMessage)) "" else _stmt.getText(_columnIndexOfLastMessage)
                    _result.add(ThreadPreview(_stmt.getText(_columnIndexOfId), _tmpContent))
                }
                _result
            }
        }
    }

    public override suspend fun threadIdsWithContent(needle: String): List<String> {
        // fm and lm are the thread's earliest and latest messages. LEFT JOIN keeps threads with no
        // messages, so a title match still counts. DISTINCT removes repeats when several messages
        // share the earliest or latest timestamp.
        val _sql: String = "SELECT DISTINCT t.id FROM threads t\n" +
            "LEFT JOIN messages fm ON fm.threadId = t.id\n" +
            "  AND fm.timestamp = (SELECT MIN(timestamp) FROM messages WHERE threadId = t.id)\n" +
            "LEFT JOIN messages lm ON lm.threadId = t.id\n" +
            "  AND lm.timestamp = (SELECT MAX(timestamp) FROM messages WHERE threadId = t.id)\n" +
            "WHERE t.title LIKE ? ESCAPE '\\'\n" +
            "   OR fm.content LIKE ? ESCAPE '\\'\n" + "   OR lm.content LIKE ? ESCAPE '\\'"
        // The one named parameter appears three times, so it is bound at each of its places.
        return __readStrings(_sql) { _stmt -> for (_argIndex in 1..3) _stmt.bindText(_argIndex, needle) }
    }

    public override suspend fun threadExists(id: String): Boolean {
        val _sql: String = "SELECT EXISTS(SELECT 1 FROM threads WHERE id = ?)"
        return performSuspending(__db, true, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                _stmt.bindText(1, id)
                // EXISTS always yields exactly one row holding 0 or 1, so step() is true and the
                // result is simply whether that value is nonzero.
                _stmt.step() && _stmt.getLong(0).toInt() != 0
            }
        }
    }

    public override suspend fun rewriteSentBeforeConfirmed(from: String, to: String?): Int {
        val _sql: String = "UPDATE messages SET sentBeforeConfirmed = ?\n" +
            "WHERE sentBeforeConfirmed = ?\n" +
            "AND role = (SELECT role FROM messages WHERE id = ?)"
        return performSuspending(__db, false, true) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                if (to == null) _stmt.bindNull(1) else _stmt.bindText(1, to)
                _stmt.bindText(2, from)
                _stmt.bindText(3, from)
                _stmt.step()
                // getTotalChangedRows reports the rows changed by the statement just stepped, so
                // the returned Int is this UPDATE's change count, possibly 0.
                getTotalChangedRows(_connection)
            }
        }
    }

    /** A write statement without result rows, run in a write transaction. */
    private suspend fun __write(_sql: String, _bind: (SQLiteStatement) -> Unit): Unit = performSuspending(__db, false, true) { _connection ->
        _connection.prepare(_sql).use { _stmt ->
            _bind(_stmt)
            // One step runs an UPDATE or DELETE to completion. Such statements return no rows, so
            // the result of step() is not used.
            _stmt.step()
        }
    }

    /** The first column of every result row, as text. */
    private suspend fun __readStrings(_sql: String, _bind: (SQLiteStatement) -> Unit = {}): List<String> = performSuspending(__db, true, false) { _connection ->
        _connection.prepare(_sql).use { _stmt ->
            _bind(_stmt)
            val _result: MutableList<String> = mutableListOf()
            // Each step() that returns true yields one row. The loop stops when the result is
            // exhausted, so an empty result gives an empty list.
            while (_stmt.step()) _result.add(_stmt.getText(0))
            _result
        }
    }

    /**
     * Binds values at consecutive indices from _start. With _start = 1 and ids [a, b, c], a goes
     * to ?1, b to ?2 and c to ?3, matching the placeholders appendPlaceholders wrote.
     */
    private fun __bindTexts(_stmt: SQLiteStatement, _start: Int, _values: List<String>) {
        var _argIndex: Int = _start
        for (_item: String in _values) {
            _stmt.bindText(_argIndex, _item)
            _argIndex++
        }
    }

    private fun __readThreads(_stmt: SQLiteStatement): List<ThreadEntity> {
        // Column positions are found once per statement, before stepping, so SELECT * works
        // whatever the table's column order.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ThreadEntity> = mutableListOf()
        while (_stmt.step()) {
            // title is the only nullable thread column, so it is tested with isNull before
            // reading. id and timestamp are read directly.
            val _tmpTitle: String? = if (_stmt.isNull(_columnIndexOfTitle)) null else _stmt.getText(_columnIndexOfTitle)
            _result.add(ThreadEntity(_stmt.getText(_columnIndexOfId), _tmpTitle, _stmt.getLong(_columnIndexOfTimestamp)))
        }
        return _result
    }

    private fun __readMessages(_stmt: SQLiteStatement): List<MessageEntity> {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "threadId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        // isE2EE is stored as an integer and read back as true for any nonzero value.
        val _columnIndexOfIsE2EE: Int = getColumnIndexOrThrow(_stmt, "isE2EE")
        val _columnIndexOfSourcesJson: Int = getColumnIndexOrThrow(_stmt, "sourcesJson")
        val _columnIndexOfGeneratingTimeMs: Int = getColumnIndexOrThrow(_stmt, "generatingTimeMs")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // The four nullable message columns each take the isNull branch, so a NULL arrives as
        // Kotlin null and not as empty text or zero.
        val _columnIndexOfSentBeforeConfirmed: Int = getColumnIndexOrThrow(_stmt, "sentBeforeConfirmed")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                MessageEntity(
                    id = _stmt.getText(_columnIndexOfId),
                    threadId = _stmt.getText(_columnIndexOfThreadId),
                    role = _stmt.getText(_columnIndexOfRole),
                    content = _stmt.getText(_columnIndexOfContent),
                    timestamp = _stmt.getLong(_columnIndexOfTimestamp),
                    isE2EE = _stmt.getLong(_columnIndexOfIsE2EE).toInt() != 0,
                    sourcesJson = if (_stmt.isNull(_columnIndexOfSourcesJson)) null else _stmt.getText(_columnIndexOfSourcesJson),
                    generatingTimeMs = if (_stmt.isNull(_columnIndexOfGeneratingTimeMs)) null else _stmt.getLong(_columnIndexOfGeneratingTimeMs),
                    status = if (_stmt.isNull(_columnIndexOfStatus)) null else _stmt.getText(_columnIndexOfStatus),
                    sentBeforeConfirmed = if (_stmt.isNull(_columnIndexOfSentBeforeConfirmed)) null else _stmt.getText(_columnIndexOfSentBeforeConfirmed),
                ),
            )
        }
        return _result
    }

    private fun __readAttachments(_stmt: SQLiteStatement): List<AttachmentEntity> {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "message_id")
        // idx, width and height are stored as integers, read as Long and narrowed with toInt.
        // Values outside the Int range would wrap.
        val _columnIndexOfIdx: Int = getColumnIndexOrThrow(_stmt, "idx")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
        // The thumbnail is read as a blob into a byte array for every row, so large thumbnails
        // make attachment lists heavy to load.
        val _columnIndexOfThumbnail: Int = getColumnIndexOrThrow(_stmt, "thumbnail")
        val _result: MutableList<AttachmentEntity> = mutableListOf()
        while (_stmt.step()) {
            _result.add(
                AttachmentEntity(
                    id = _stmt.getText(_columnIndexOfId),
                    messageId = _stmt.getText(_columnIndexOfMessageId),
                    idx = _stmt.getLong(_columnIndexOfIdx).toInt(),
                    mime = _stmt.getText(_columnIndexOfMime),
                    width = _stmt.getLong(_columnIndexOfWidth).toInt(),
                    height = _stmt.getLong(_columnIndexOfHeight).toInt(),
                    path = _stmt.getText(_columnIndexOfPath),
                    thumbnail = _stmt.getBlob(_columnIndexOfThumbnail),
                ),
            )
        }
        return _result
    }

    public companion object {
        /** No DAO method needs a type converter. */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
