/*
 * Checks ChatRepository against a real Room ChatDatabase under Robolectric. One test stores a
 * thread with messages and attachments, reads it back, searches it and deletes it. The other
 * builds a version-2 SQLite file by hand and opens it through ChatDatabase.builder, to see the
 * migration keep old rows and accept the new columns. Search goes through ChatSearchService, whose
 * queued work is drained before each search so the results reflect the writes.
 */
package ai.galdator.chat

import ai.galdator.chat.search.ChatSearchGranularity
import ai.galdator.chat.search.ChatSearchService
import ai.galdator.chat.search.RoomChatSearchSource
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatStoreTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun threadIsStoredReadInOrderFoundAndDeletedWithItsCascade() = runBlocking {
        // open returns a state; the cast fails the test unless the database is Ready.
        val db = (ChatDatabase.open(context) as ChatDatabase.Open.Ready).db
        val scope = CoroutineScope(Dispatchers.IO)
        val search = ChatSearchService(scope)
        // The search index is configured on the chat database file and reconciled with the Room
        // rows through the DAO before the repository starts writing.
        search.configure(context.getDatabasePath("galdator-chat.db"), isStoredInMemoryOnly = false) {}
        search.reconcile(RoomChatSearchSource(db.chatDao()))
        val repo = ChatRepository(db.chatDao(), search, ChatDatabase.maintenance(db, scope), AttachmentFiles(File(context.filesDir, "attachments")))

        // With no current thread, a new thread is created with the id the lambda supplies.
        val thread = repo.newOrCurrentThread(null, 1_000L) { "t1" }
        repo.addMessage("q", thread, "user", "How is the enclave attested?", 2_000L)
        // The title comes from the first user message and is checked below as the thread's title.
        repo.titleFromFirstMessage(thread, "How is the enclave attested?")
        repo.addMessage("a", thread, "assistant", "A quote is signed by the CPU.", 3_000L)
        // Both attachments go on message q; idx follows list order, giving 0 and 1.
        val rows = repo.addAttachments("q", listOf(
            ChatRepository.NewAttachment("image/png", 2, 1, byteArrayOf(1, 2, 3), byteArrayOf(9)),
            ChatRepository.NewAttachment("image/jpeg", 4, 3, byteArrayOf(4, 5), byteArrayOf(8)),
        ))

        assertEquals("How is the enclave attested?", repo.threads().first().single().title)
        assertEquals(listOf("q", "a"), repo.messages(thread).first().map { it.id })
        assertEquals(rows, repo.attachments(thread).first())
        assertEquals(listOf(0, 1), rows.map { it.idx })
        // The stored path reads back the fourth constructor argument, not the fifth.
        assertArrayEquals(byteArrayOf(1, 2, 3), repo.attachmentBytes(rows[0].path))
        // The preview shows the thread's last message, the assistant's reply.
        assertEquals(listOf(ThreadPreview(thread, "A quote is signed by the CPU.")), repo.previews().first())
        search.drainPendingWork()
        val hits = search.search("quote sign", ChatSearchGranularity.MESSAGES)!!
        // "quote sign" matches only the assistant message.
        assertEquals(listOf("a" to thread), hits.map { it.messageID to it.threadID })

        // Deleting the thread must remove its messages, attachment rows and attachment files, and
        // its search entries once the pending work is drained.
        repo.delete(thread)
        search.drainPendingWork()
        val dao = db.chatDao()
        assertEquals(emptyList<MessageEntity>(), dao.messagesByIds(listOf("q", "a")))
        assertEquals(emptyList<AttachmentEntity>(), dao.attachmentsFor(listOf("q")))
        // attachmentBytes gives null once the file is gone.
        assertNull(repo.attachmentBytes(rows[0].path))
        assertEquals(emptyList<Any>(), search.search("quote")!!)
    }

    @Test fun versionTwoFileMigratesToThree() = runBlocking {
        // The version-2 schema: version 3 without the messages' status and sentBeforeConfirmed.
        val file = context.getDatabasePath("v2.db").also { it.parentFile!!.mkdirs() }
        // Creates the version-2 tables and indexes directly, with foreign keys that cascade on
        // delete.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v2 ->
            v2.execSQL("CREATE TABLE `threads` (`id` TEXT NOT NULL, `title` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            v2.execSQL("CREATE TABLE `messages` (`id` TEXT NOT NULL, `threadId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isE2EE` INTEGER NOT NULL DEFAULT 0, `sourcesJson` TEXT, `generatingTimeMs` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`threadId`) REFERENCES `threads`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            v2.execSQL("CREATE INDEX `index_messages_threadId` ON `messages` (`threadId`)")
            v2.execSQL("CREATE TABLE `attachments` (`id` TEXT NOT NULL, `message_id` TEXT NOT NULL, `idx` INTEGER NOT NULL, `mime` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `path` TEXT NOT NULL, `thumbnail` BLOB NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`message_id`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            v2.execSQL("CREATE INDEX `index_attachments_message_id` ON `attachments` (`message_id`)")
            // A thread and a message that fill only columns that exist in version 2.
            v2.execSQL("INSERT INTO threads VALUES ('t', 'old chat', 5)")
            v2.execSQL("INSERT INTO messages (id, threadId, role, content, timestamp) VALUES ('m', 't', 'user', 'hi', 6)")
            // The stored version of 2 is what makes Room migrate the file when the builder opens
            // it.
            v2.version = 2
        }

        val db = ChatDatabase.builder(context, "v2.db").build()
        val repo = ChatRepository(db.chatDao())
        // The old row reads back equal to a five-argument MessageEntity, so the new columns take
        // that constructor's defaults.
        assertEquals(listOf(MessageEntity("m", "t", "user", "hi", 6)), repo.messages("t").first())
        // After migration, the new status and sentBeforeConfirmed columns accept values and read
        // them back.
        repo.addMessage("r", "t", "assistant", "hello", 7, status = "done", sentBeforeConfirmed = "pending|1|n")
        assertEquals(listOf("done" to "pending|1|n"), db.chatDao().messagesByIds(listOf("r")).map { it.status to it.sentBeforeConfirmed })
        db.close()
    }
}
