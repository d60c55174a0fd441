package ai.galdator.chat

import ai.galdator.chat.imports.ImportStore
import ai.galdator.chat.imports.IngestedImage
import ai.galdator.chat.search.ChatMessageRecord
import ai.galdator.chat.search.ChatSearchService
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/** Thread + message reads/writes over the DAO. */
class ChatRepository(
    private val dao: ChatDao,
    private val search: ChatSearchService? = null,
    private val maintenance: StoreMaintenance? = null,
    /** Stores the image files behind [AttachmentEntity] rows. */
    private val files: AttachmentFiles? = null,
) : ImportStore {
    val attachmentFiles: AttachmentFiles?
        get() = files

    fun threads(): Flow<List<ThreadEntity>> = dao.observeThreads()
    /** Menu / history: only threads that have messages. */
    fun visibleThreads(): Flow<List<ThreadEntity>> = dao.observeThreadsWithMessages()

    /** Reuse the current thread if it has no messages yet, otherwise create one with an id from [newId]. */
    suspend fun newOrCurrentThread(currentId: String?, now: Long, newId: () -> String): String =
        when {
            currentId == null -> createThread(newId(), now).id
            // A thread with no messages is not shown in the history, so reusing it avoids piling
            // up blank threads.
            dao.messages(currentId).isEmpty() -> currentId   // an unused new chat is already blank
            else -> createThread(newId(), now).id
        }

    fun messages(threadId: String): Flow<List<MessageEntity>> = dao.observeMessages(threadId)
    fun previews(): Flow<List<ThreadPreview>> = dao.observePreviews()
    suspend fun fallbackThreadsMatching(query: String): Set<String> =
        dao.threadIdsWithContent(likeNeedle(query)).toSet()

    suspend fun createThread(id: String, now: Long): ThreadEntity =
        ThreadEntity(id, null, now).also { dao.upsertThread(it) }

    suspend fun addMessage(
        id: String, threadId: String, role: String, content: String, now: Long,
        sourcesJson: String? = null,
        isE2EE: Boolean = false,
        generatingTimeMs: Long? = null, status: String? = null,
        sentBeforeConfirmed: String? = null,
    ): MessageEntity =
        MessageEntity(id, threadId, role, content, now, isE2EE,
            sourcesJson = sourcesJson,
            generatingTimeMs = generatingTimeMs, status = status,
            sentBeforeConfirmed = sentBeforeConfirmed)
            .also {
                // An upsert replaces a stored message with the same id, and the search index is
                // written again with the new content.
                dao.upsertMessage(it)
                // Index the stored message for search.
                search?.didWrite(ChatMessageRecord(
                    messageID = it.id, threadID = it.threadId, role = it.role,
                    timestampMs = it.timestamp, content = it.content))
            }

    suspend fun updateContent(id: String, content: String) = dao.updateContent(id, content)

    /** Give the thread a title from its first question if it has none yet. */
    suspend fun titleFromFirstMessage(threadId: String, text: String) {
        // Blank text yields no title, and a thread that already has a title keeps it.
        titleFrom(text)?.let { dao.setTitleIfNone(threadId, it) }
    }

    /**
     * Rewrite the pending marker of [recordKey] to its resolved form for [outcome]. An unsettled
     * outcome changes nothing and yields 0. Returns the matched row count.
     */
    suspend fun settleSentBeforeConfirmed(recordKey: String, outcome: SentBeforeConfirmed.Outcome): Int {
        // An unsettled outcome never reaches the DAO.
        if (outcome == SentBeforeConfirmed.Outcome.UNSETTLED) return 0
        val oldValue = SentBeforeConfirmed.pending(recordKey)
        val newValue = SentBeforeConfirmed.resolved(SentBeforeConfirmed.pending(recordKey), recordKey, outcome)
        // Rows are matched by the exact pending marker of recordKey, so the count tells how many
        // rows still carried it.
        return dao.rewriteSentBeforeConfirmed(oldValue, newValue)
    }

    /** Delete the given messages and run the post-delete sequence. */
    suspend fun deleteReplies(ids: List<String>) {
        // An empty list skips the sweep and the maintenance as well.
        if (ids.isEmpty()) return
        dao.deleteMessages(ids)
        search?.didDelete(ids)
        afterDelete(allDeleted = false)   // removing some messages is not a delete‑all
    }

    /**
     * Delete every message at/after [sinceMs] in [threadId], returning the removed ids.
     */
    suspend fun deleteMessagesSince(threadId: String, sinceMs: Long): List<String> {
        // The ids are read before the delete, since the rows can no longer be listed afterwards;
        // the filter uses the same bound, at or after sinceMs.
        val removed = dao.messages(threadId).filter { it.timestamp >= sinceMs }.map { it.id }
        dao.deleteMessagesSince(threadId, sinceMs)
        // When nothing matched, search and the post-delete sequence are skipped.
        if (removed.isNotEmpty()) { search?.didDelete(removed); afterDelete(allDeleted = false) }
        return removed
    }

    /**
     * The post-delete sequence: sweep the attachment files against the paths still referenced by
     * rows, then run the store maintenance. [allDeleted] tells the maintenance that everything was wiped.
     */
    private suspend fun afterDelete(allDeleted: Boolean) {
        // The paths are read from the rows after the delete, so a file whose row is gone is no
        // longer referenced.
        files?.sweep { dao.attachmentPaths() }   // files whose row is gone
        maintenance?.afterDelete(allDeleted)
    }

    /** Attachment rows of a thread so history can render image bars. */
    fun attachments(threadId: String): Flow<List<AttachmentEntity>> = dao.observeAttachments(threadId)

    /** A picked image with its thumbnail bytes. */
    class NewAttachment(
        val mime: String,
        val width: Int,
        val height: Int,
        val bytes: ByteArray,
        val thumbnail: ByteArray,
    )

    /**
     * Persist a message's image attachments in order: each file is written to a pending file first,
     * the metadata rows are inserted, and only then are the files committed to their paths. Returns the
     * rows written (empty on a repository with no attachment store).
     */
    suspend fun addAttachments(messageId: String, images: List<NewAttachment>): List<AttachmentEntity> {
        // Without an attachment store, nothing is written and no rows are returned, even when
        // images are given.
        val af = files ?: return emptyList()
        if (images.isEmpty()) return emptyList()
        val entities = ArrayList<AttachmentEntity>()
        // Two-phase per image: write to pending, commit its rows, then promote to committed.
        val staged = ArrayList<Pair<File, String>>()
        images.forEachIndexed { index, img ->
            val ext = if (img.mime == "image/png") "png" else "jpg"
            val id = UUID.randomUUID().toString()
            // The committed file name is the row id with its hyphens removed plus the extension,
            // e.g. 32 hex characters then ".png", while the row keeps the hyphenated id.
            val committedPath = "${id.replace("-", "")}.$ext"
            // Pending files are written before any row exists, so if a write or the insert fails
            // they are left behind for a sweep that includes pending files.
            val pending = af.newPending(ext)
            pending.writeBytes(img.bytes)
            staged += pending to committedPath
            entities += AttachmentEntity(
                id = id, messageId = messageId, idx = index,
                mime = img.mime, width = img.width, height = img.height, path = committedPath,
                thumbnail = img.thumbnail,
            )
        }
        dao.insertAttachments(entities)   // metadata commits before any file is promoted
        staged.forEach { (pending, path) -> af.commit(pending, path) }   // pending → committed
        return entities
    }

    /** The stored bytes of the attachment file at [path], or null if absent. */
    fun attachmentBytes(path: String): ByteArray? = files?.resolve(path)?.takeIf { it.isFile }?.readBytes()

    /** Sweep orphaned and pending image files; returns the sweep's count. */
    suspend fun sweepAttachmentFiles(): Int = files?.sweep(includePending = true) { dao.attachmentPaths() } ?: 0

    /**
     * Supersede: delete [oldIds], persist the re-asked [question] (keeping its original [askedAt])
     * plus the fresh [reply].
     */
    suspend fun supersede(oldIds: List<String>, question: MessageEntity, askedAt: Long, reply: MessageEntity) {
        dao.supersede(oldIds, question.id, askedAt, reply)
        search?.didDelete(oldIds)
        // The question is indexed under askedAt, the timestamp passed to the supersede write, not
        // question.timestamp.
        search?.didWrite(ChatMessageRecord(question.id, question.threadId, question.role, askedAt, question.content))
        search?.didWrite(ChatMessageRecord(reply.id, reply.threadId, reply.role, reply.timestamp, reply.content))
        afterDelete(allDeleted = false)
    }

    /**
     * Wipe every thread and message, then run the post-delete sequence as a delete‑all.
     */
    suspend fun deleteAll() {
        // Threads are deleted before messages, and the search index and files are cleared only
        // after both.
        dao.deleteAllThreads()
        dao.deleteAllMessages()
        search?.didDeleteAllChats()
        afterDelete(allDeleted = true)
    }

    // MARK: ImportStore — the port imported chats are written through.

    override suspend fun hasThread(id: String): Boolean = dao.threadExists(id)

    override suspend fun insertChat(thread: ThreadEntity, messages: List<MessageEntity>) {
        dao.insertChat(thread, messages)
        search?.let { s -> messages.forEach { m ->
            s.didWrite(ai.galdator.chat.search.ChatMessageRecord(m.id, m.threadId, m.role, m.timestamp, m.content))
        } }
    }

    /**
     * Insert a whole imported chat including its images: the thread, messages and attachment rows are
     * written together, then each image's pending file is committed to the relative path its row names.
     */
    override suspend fun insertChat(
        thread: ThreadEntity,
        messages: List<MessageEntity>,
        attachments: List<AttachmentEntity>,
        files: List<IngestedImage>,
    ) {
        // This fails before any database write, so an imported chat with images is never
        // half-stored on a repository without files.
        val af = this.files ?: error("a repository without attachment files cannot keep images")
        dao.insertChat(thread, messages, attachments)
        // Metadata commits BEFORE any file is promoted — a crash between the two orphans a pending
        // file for the sweep rather than leaving a row naming missing bytes.
        files.forEach { af.commit(it.pending, it.relativePath) }
        // Indexing runs only after every file is committed, so a failing commit leaves these
        // messages unindexed.
        search?.let { s -> messages.forEach { m ->
            s.didWrite(ai.galdator.chat.search.ChatMessageRecord(m.id, m.threadId, m.role, m.timestamp, m.content))
        } }
    }

    /** Single-chat delete, running the same post-delete sequence as the mass wipe. */
    suspend fun delete(threadId: String) {
        dao.deleteThread(threadId)
        search?.didDeleteThread(threadId)
        afterDelete(allDeleted = false)   // a chat deletion is never a delete‑all
    }

    companion object {
        /** [query] LIKE-escaped with backslashes and wrapped in % wildcards, as the DAO's content search takes it. */
        fun likeNeedle(query: String): String =
            "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"

        /** Title source: first line of the trimmed text, capped at 60 chars; null if empty. */
        fun titleFrom(text: String): String? {
            // Only the first line counts, and the cap is 60 UTF-16 chars: "  Hello\nworld" gives
            // "Hello".
            val line = text.trim().lineSequence().firstOrNull().orEmpty().take(60)
            // Whitespace-only text trims to an empty line, so no title is produced.
            return line.ifEmpty { null }
        }

        /** Title for an image-only message: "image" / "N images". */
        fun imagesTitle(n: Int): String = if (n == 1) "image" else "$n images"
    }
}
