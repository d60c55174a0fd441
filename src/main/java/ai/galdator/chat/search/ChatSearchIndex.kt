/*
 * Keeps a full-text index of chat messages in an FTS5 table, plus a docs table that maps each
 * message ID to its FTS rowid and thread, and answers ranked searches and timestamp-ordered
 * context lookups over it. Every public operation goes through locked, which moves to the IO
 * dispatcher, takes the mutex and, on first use, opens the database and creates the schema, so
 * this instance never touches the database from two coroutines at once. Writes run inside BEGIN
 * IMMEDIATE transactions, and each upsert first deletes any earlier rows for the same message ID.
 * Deleting a whole thread or a list of IDs is followed by a best-effort scrub, and removeAll drops
 * and rebuilds both tables.
 */
package ai.galdator.chat.search

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Full-text search over chat messages, kept in a sidecar FTS5 database.
 * All database access is serialized by a mutex on the IO dispatcher.
 */
class ChatSearchIndex(
    val databaseFile: File?,
    private val open: () -> SearchSqlDatabase,
    private val warn: (String) -> Unit = {},
) : ChatSearchIndexing {
    /** Opens the bundled SQLite backend at [databaseFile]. */
    constructor(
        databaseFile: File,
        warn: (String) -> Unit = {},
    ) : this(databaseFile, { BundledSearchSqlDatabase(databaseFile) }, warn)

    // Guards db and ftsSecureDelete; opening the database, creating the schema and running every
    // query all happen while it is held, so handle() needs no locking of its own.
    private val lock = Mutex()
    // Stays null until the first locked call opens it; nothing in this class closes or clears it
    // afterwards.
    private var db: SearchSqlDatabase? = null
    // Set by createSchema from whether FTS5 accepted the secure-delete option; while false, scrub
    // also runs the optimize merge.
    private var ftsSecureDelete: Boolean = false

    // Must run with lock held. An open() failure is rethrown as a ChatSearchIndexException that
    // names the path, and db stays null, so the next call tries to open again.
    private fun handle(): SearchSqlDatabase {
        db?.let { return it }
        val opened = try {
            open()
        } catch (e: Exception) {
            throw ChatSearchIndexException("open", "could not open chat index at ${databaseFile?.path}: ${e.message}")
        }
        db = opened
        createSchema(opened)
        return opened
    }

    private fun createSchema(db: SearchSqlDatabase) {
        // A different on-disk schema version makes the docs/rowid_ref join
        // invalid, so the tables are dropped and rebuilt from scratch.
        val current = db.query("PRAGMA user_version") { it.long(0) }.firstOrNull() ?: 0L
        // A user_version of 0 marks a fresh file and is left alone; any other value that differs
        // from SCHEMA_VERSION, such as 1, drops both tables before they are recreated.
        if (current != 0L && current != SCHEMA_VERSION) {
            exec(db, "DROP TABLE IF EXISTS messages; DROP TABLE IF EXISTS docs;", "schema rebuild")
        }
        // Every statement uses IF NOT EXISTS, so running this on a current-version database keeps
        // its rows. Only content is tokenized; the UNINDEXED columns are stored so they can be
        // read back and used in WHERE filters.
        exec(
            db,
            """
            PRAGMA journal_mode = WAL;
            CREATE VIRTUAL TABLE IF NOT EXISTS messages USING fts5(
                content,
                message_id UNINDEXED,
                thread_id UNINDEXED,
                role UNINDEXED,
                ts UNINDEXED,
                tokenize = 'porter unicode61 remove_diacritics 2'
            );
            CREATE TABLE IF NOT EXISTS docs(
                message_id TEXT PRIMARY KEY,
                rowid_ref INTEGER NOT NULL,
                thread_id TEXT NOT NULL
            );
            CREATE INDEX IF NOT EXISTS docs_thread ON docs(thread_id)
            """.trimIndent(),
            "create schema",
        )
        // Record the schema version; failures are ignored.
        runCatching { db.exec("PRAGMA user_version = $SCHEMA_VERSION") }
        // Overwrite deleted content on disk where the SQLite build supports it.
        runCatching { db.exec("PRAGMA secure_delete = ON") }
        // FTS5 secure-delete is only in use when the engine accepts the command.
        ftsSecureDelete = runCatching {
            // The FTS5 special insert that sets the secure-delete option; a build that rejects it
            // makes runCatching fail, which leaves ftsSecureDelete false.
            db.exec("INSERT INTO messages(messages, rank) VALUES('secure-delete', 1)")
        }.isSuccess
    }

    /**
     * Best-effort scrub after deletes. The FTS5 'optimize' merge runs when
     * secure-delete is unavailable or on a full compaction; a WAL checkpoint
     * always follows, and a full compaction adds VACUUM and another
     * checkpoint. All failures are ignored.
     */
    private fun scrub(db: SearchSqlDatabase, compact: Boolean) {
        if (!ftsSecureDelete || compact) {
            runCatching { db.exec("INSERT INTO messages(messages) VALUES('optimize')") }
        }
        // A TRUNCATE checkpoint copies WAL frames into the main file and empties the log, so
        // deleted text is not left behind in the WAL.
        runCatching { db.query("PRAGMA wal_checkpoint(TRUNCATE)") { it.long(0) } }
        if (compact) {
            runCatching { db.exec("VACUUM") }
            runCatching { db.query("PRAGMA wal_checkpoint(TRUNCATE)") { it.long(0) } }
        }
    }

    // The switch to IO happens before the mutex is taken, so blocking SQLite calls never run on
    // the caller's dispatcher; block does not suspend, so the lock is held for a single
    // synchronous run.
    private suspend fun <T> locked(block: (SearchSqlDatabase) -> T): T = withContext(Dispatchers.IO) {
        lock.withLock { block(handle()) }
    }

    // Empty input returns before the database is even opened. All records share one transaction,
    // so if any upsert fails the whole batch is rolled back and the error is rethrown.
    override suspend fun index(records: List<ChatMessageRecord>) {
        if (records.isEmpty()) return
        locked { db ->
            exec(db, "BEGIN IMMEDIATE", "begin")
            try {
                records.forEach { upsert(it, db) }
                exec(db, "COMMIT", "commit")
            } catch (e: Exception) {
                runCatching { db.exec("ROLLBACK") }
                throw e
            }
        }
    }

    // Deleting before inserting means that indexing the same message ID twice replaces the old row
    // instead of adding a second one. lastInsertRowId has to be read right after the FTS insert,
    // because the docs insert would change it.
    private fun upsert(record: ChatMessageRecord, db: SearchSqlDatabase) {
        deleteRows(listOf(record.messageID), db)
        db.run(
            "INSERT INTO messages(content, message_id, thread_id, role, ts) VALUES(?, ?, ?, ?, ?)",
            listOf(sanitizeForStorage(record.content), record.messageID, record.threadID, record.role, record.timestampMs),
        )
        val rowid = db.lastInsertRowId()
        db.run(
            "INSERT INTO docs(message_id, rowid_ref, thread_id) VALUES(?, ?, ?)",
            listOf(record.messageID, rowid, record.threadID),
        )
    }

    // Uses the same single-transaction rollback pattern as index; IDs that have no docs row are
    // skipped.
    override suspend fun remove(messageIDs: List<String>) {
        if (messageIDs.isEmpty()) return
        locked { db ->
            exec(db, "BEGIN IMMEDIATE", "begin")
            try {
                deleteRows(messageIDs, db)
                exec(db, "COMMIT", "commit")
            } catch (e: Exception) {
                runCatching { db.exec("ROLLBACK") }
                throw e
            }
        }
    }

    // Each ID's FTS rowid is found through docs, and then both rows are deleted. An ID that is
    // unknown, or repeated in the list, finds no docs row and hits continue.
    private fun deleteRows(messageIDs: List<String>, db: SearchSqlDatabase) {
        for (messageID in messageIDs) {
            val rowid = db.query(
                "SELECT rowid_ref FROM docs WHERE message_id = ?", listOf(messageID),
            ) { it.long(0) }.firstOrNull() ?: continue
            db.run("DELETE FROM messages WHERE rowid = ?", listOf(rowid))
            db.run("DELETE FROM docs WHERE message_id = ?", listOf(messageID))
        }
    }

    // The read, the delete and the scrub each take the lock separately, so messages indexed into
    // the thread between the steps are not removed. An unknown thread gives an empty list; remove
    // then returns early, but the scrub still runs.
    override suspend fun removeThread(threadID: String) {
        val ids = locked { db ->
            db.query("SELECT message_id FROM docs WHERE thread_id = ?", listOf(threadID)) { it.string(0) }
                .filterNotNull()
        }
        remove(ids)
        locked { db -> scrub(db, compact = false) }
    }

    // Unlike removeThread, an empty list returns here before any scrub.
    override suspend fun removeDeleted(messageIDs: List<String>) {
        if (messageIDs.isEmpty()) return
        remove(messageIDs)
        locked { db -> scrub(db, compact = false) }
    }

    // Both tables are dropped in one exec, outside any transaction. createSchema then rebuilds
    // them and checks secure-delete again, and the full compaction adds VACUUM.
    override suspend fun removeAll() {
        locked { db ->
            exec(db, "DROP TABLE IF EXISTS messages; DROP TABLE IF EXISTS docs", "remove all")
            createSchema(db)
            scrub(db, compact = true)
        }
    }

    // Read from docs rather than from the FTS table, with null IDs dropped.
    override suspend fun indexedMessageIDs(): Set<String> = locked { db ->
        db.query("SELECT message_id FROM docs") { it.string(0) }.filterNotNull().toSet()
    }

    override suspend fun search(
        query: String,
        granularity: ChatSearchGranularity,
        limit: Int,
        sinceMs: Long?,
        excludingThread: String?,
        mode: ChatSearchMatchMode,
    ): List<ChatSearchResult> {
        // Input made only of whitespace or double quotes gives null here, and an empty result,
        // before the lock is ever taken.
        val match = matchExpression(query, mode) ?: return emptyList()
        if (limit <= 0) return emptyList()
        // Thread mode over-fetches so that enough distinct threads remain
        // after keeping only each thread's best-ranked match.
        val fetchLimit = when (granularity) {
            ChatSearchGranularity.MESSAGES -> limit
            // For example, a limit of 10 fetches 80 rows, and a limit of 1000 is capped at 4096.
            ChatSearchGranularity.THREADS -> threadOverFetch(limit)
        }
        val rows = locked { db -> rankedRows(db, match, fetchLimit, sinceMs, excludingThread) }
        return when (granularity) {
            ChatSearchGranularity.MESSAGES -> rows.take(limit)
            ChatSearchGranularity.THREADS -> {
                val seen = HashSet<String>()
                val out = mutableListOf<ChatSearchResult>()
                // Rows arrive in rank order, so the first row seen for a thread is its best match.
                // For example, rows from threads A, A, B, C with limit 2 give A's first row and
                // B's row.
                for (row in rows) {
                    if (seen.add(row.threadID)) {
                        out.add(row)
                        if (out.size == limit) break
                    }
                }
                out
            }
        }
    }

    private fun rankedRows(
        db: SearchSqlDatabase,
        match: String,
        limit: Int,
        sinceMs: Long?,
        excludingThread: String?,
    ): List<ChatSearchResult> {
        // The order must match the placeholders in the SQL: the two snippet markers, the MATCH
        // expression, then since and the excluded thread when they are present, and LIMIT last.
        val args = mutableListOf<Any?>(HIGHLIGHT_OPEN, HIGHLIGHT_CLOSE, match)
        var where = "messages MATCH ?"
        if (sinceMs != null) {
            where += " AND ts >= ?"
            args.add(sinceMs)
        }
        if (excludingThread != null) {
            where += " AND thread_id <> ?"
            args.add(excludingThread)
        }
        // Snippets span up to 18 tokens around the match.
        args.add(limit.coerceAtLeast(0))
        // bm25 gives lower scores to better matches, so ascending order puts the best match first.
        // snippet reads column 0, content, and marks cut text with an ellipsis.
        val sql = """
            SELECT message_id, thread_id, role, ts,
                   snippet(messages, 0, ?, ?, '…', 18) AS snip,
                   bm25(messages) AS rank
            FROM messages
            WHERE $where
            ORDER BY rank
            LIMIT ?
        """.trimIndent()
        // ChatSearchIndexException passes through unchanged, while other errors, such as an FTS5
        // query error, are wrapped under "search". Rows missing an ID or a thread are filtered out
        // after LIMIT, so fewer than limit rows can come back.
        return try {
            db.query(sql, args) { row ->
                ChatSearchResult(
                    messageID = row.string(0).orEmpty(),
                    threadID = row.string(1).orEmpty(),
                    role = row.string(2) ?: "user",
                    timestampMs = row.long(3),
                    snippet = row.string(4).orEmpty(),
                )
            }.filter { it.messageID.isNotEmpty() && it.threadID.isNotEmpty() }
        } catch (e: ChatSearchIndexException) {
            throw e
        } catch (e: Exception) {
            throw ChatSearchIndexException("search", e.message ?: "unknown")
        }
    }

    // Returns the first message in the thread strictly after afterMs, or null. The query orders
    // only by ts, so it does not fix which of several messages with the same timestamp is
    // returned.
    override suspend fun following(threadID: String, afterMs: Long): ChatSearchResult? = locked { db ->
        contentRows(
            db,
            "SELECT message_id, thread_id, role, ts, content FROM messages " +
                "WHERE thread_id = ? AND ts > ? ORDER BY ts ASC LIMIT 1",
            listOf(threadID, afterMs),
            "following",
        ).firstOrNull()
    }

    // The backward query includes the message at aroundMs itself, hence before + 1, and is
    // reversed into ascending order before the forward rows are appended. For example, with
    // messages at 30, 40, 50, 60 and 70, before 2, after 1 and aroundMs 50 yield 30, 40, 50 and
    // 60.
    override suspend fun window(threadID: String, aroundMs: Long, before: Int, after: Int): List<ChatSearchResult> = locked { db ->
        val previous = contentRows(
            db,
            "SELECT message_id, thread_id, role, ts, content FROM messages " +
                "WHERE thread_id = ? AND ts <= ? ORDER BY ts DESC LIMIT ?",
            listOf(threadID, aroundMs, before.coerceAtLeast(0) + 1),
            "window backward",
        ).reversed().toMutableList()
        if (after > 0) {
            previous += contentRows(
                db,
                "SELECT message_id, thread_id, role, ts, content FROM messages " +
                    "WHERE thread_id = ? AND ts > ? ORDER BY ts ASC LIMIT ?",
                listOf(threadID, aroundMs, after),
                "window forward",
            )
        }
        previous
    }

    // Expects the columns message_id, thread_id, role, ts and content, in that order; content
    // fills snippet, so these results carry the full stored text without highlight markers. Every
    // error, including a ChatSearchIndexException, is wrapped under operation.
    private fun contentRows(
        db: SearchSqlDatabase,
        sql: String,
        args: List<Any?>,
        operation: String,
    ): List<ChatSearchResult> {
        return try {
            db.query(sql, args) { row ->
                ChatSearchResult(
                    messageID = row.string(0).orEmpty(),
                    threadID = row.string(1).orEmpty(),
                    role = row.string(2) ?: "user",
                    timestampMs = row.long(3),
                    snippet = row.string(4).orEmpty(),
                )
            }.filter { it.messageID.isNotEmpty() && it.threadID.isNotEmpty() }
        } catch (e: Exception) {
            throw ChatSearchIndexException(operation, e.message ?: "unknown")
        }
    }

    // Warns before it throws; the warning carries only the exception's class name, while the
    // thrown exception carries the message.
    private fun exec(db: SearchSqlDatabase, sql: String, operation: String) {
        try {
            db.exec(sql)
        } catch (e: Exception) {
            warn("chat index $operation failed: ${e.javaClass.simpleName}")
            throw ChatSearchIndexException(operation, e.message ?: "unknown")
        }
    }

    companion object {
        /** Pinned by the schema's user_version check. */
        const val SCHEMA_VERSION = 2L

        /** Upper bound on the thread-mode over-fetch. */
        private const val THREAD_CANDIDATE_CAP = 4096

        /** Snippet markers placed around matched tokens. */
        const val HIGHLIGHT_OPEN = "\u0001"
        /**
         * sanitizeForStorage strips both markers from stored content, so in search snippets they
         * appear only where snippet() inserts them.
         */
        const val HIGHLIGHT_CLOSE = "\u0002"

        /**
         * The sidecar database next to the chat store; null for stores kept
         * only in memory.
         */
        fun sidecarFile(storeFile: File, isStoredInMemoryOnly: Boolean): File? {
            // Callers must handle null for in-memory stores. If storeFile has no parent,
            // File(null, name) gives a path relative to the working directory.
            if (isStoredInMemoryOnly) return null
            return File(storeFile.parentFile, "chat-search-index.sqlite")
        }

        /** Rows fetched in thread mode: eight per wanted thread, capped. */
        fun threadOverFetch(limit: Int): Int = (limit * 8).coerceAtMost(THREAD_CANDIDATE_CAP)

        /**
         * FTS5 query from raw user input: whitespace-separated tokens with
         * double quotes stripped, each one quoted so that raw input never
         * reaches MATCH as syntax. ALL_TERMS joins them with spaces (all must
         * match) and prefix-matches the last token; ANY_TERM joins them with
         * OR, each as a prefix. Returns null when no token remains.
         */
        fun matchExpression(query: String, mode: ChatSearchMatchMode = ChatSearchMatchMode.ALL_TERMS): String? {
            // For example, ALL_TERMS turns the input  he said "hi  into "he" "said" "hi"*, and
            // ANY_TERM turns it into "he"* OR "said"* OR "hi"*. Leading whitespace produces an
            // empty first token, which the filter drops.
            val tokens = query.split(Regex("\\s+"))
                .map { it.replace("\"", "") }
                .filter { it.isNotEmpty() }
            if (tokens.isEmpty()) return null
            return when (mode) {
                ChatSearchMatchMode.ALL_TERMS -> tokens
                    .mapIndexed { index, token ->
                        if (index == tokens.lastIndex) "\"$token\"*" else "\"$token\""
                    }
                    .joinToString(" ")
                ChatSearchMatchMode.ANY_TERM -> tokens.joinToString(" OR ") { "\"$it\"*" }
            }
        }

        /**
         * Replaces the highlight markers in stored text with spaces, so that
         * markers in snippets only ever bracket matched tokens.
         */
        fun sanitizeForStorage(content: String): String {
            // Returns the input itself when neither marker occurs, which skips both replace
            // passes. Each marker becomes exactly one space, so the length of the text does not
            // change.
            if (!content.contains(HIGHLIGHT_OPEN) && !content.contains(HIGHLIGHT_CLOSE)) return content
            return content.replace(HIGHLIGHT_OPEN, " ").replace(HIGHLIGHT_CLOSE, " ")
        }
    }
}
