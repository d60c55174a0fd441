/*
 * Feeds JSON exports to ChatImport.run with a ChatImportWriter over a Room-backed repository, then
 * checks the returned ImportSummary and the stored rows. item() builds one response item in the
 * export's shape, and chat() builds a user/assistant pair linked by previous_response_id. The test
 * imports a bare list of items, a full export that includes one oversized chat, the same export a
 * second time, and two JSON files that are not exports.
 */
package ai.galdator.chat.imports

import ai.galdator.chat.AttachmentFiles
import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.ChatRepository
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatImportTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * previous_response_id is written only when one is given, so a user item has no link.
     */
    private fun item(id: String, response: String, previous: String?, at: Int, role: String, type: String, text: String) =
        """{"id":"$id","response_id":"$response",${previous?.let { "\"previous_response_id\":\"$it\"," } ?: ""}""" +
            """"created_at":$at,"type":"message","role":"$role","status":"completed","content":[{"type":"$type","text":"$text"}]}"""

    /**
     * Timestamps are a base plus n, with the assistant's 100 seconds later; the assistant's
     * previous id points at the user's response "r" plus n.
     */
    private fun chat(n: Int) = item("u$n", "r$n", null, 1_700_000_000 + n, "user", "input_text", "question $n") + "," +
        item("a$n", "s$n", "r$n", 1_700_000_100 + n, "assistant", "output_text", "answer $n")

    @Test fun exportsAreImportedOnceAndOtherFilesRefused() = runBlocking {
        val db = ChatDatabase.builder(context, "import.db").build()
        val repo = ChatRepository(db.chatDao(), files = AttachmentFiles(File(context.filesDir, "attachments")))
        val spillDir = File(context.cacheDir, "import-spill")
        // Each import reads the string as a stream and passes the spill directory to run.
        suspend fun import(json: String) =
            ChatImport.run(json.byteInputStream(), ChatImportWriter(repo, { it.toString() }), spillDir)

        // A single chat: the response items of one conversation.
        val single = import("[${chat(1)}]")
        assertEquals(ImportSummary(chatsImported = 1, messagesImported = 2), single)
        assertEquals(listOf("user" to "question 1", "assistant" to "answer 1"),
            repo.messages("near:chat:r1").first().map { it.role to it.content })

        // A full export of two chats and one over the element cap.
        val big = "x".repeat(TopLevelArrayScanner.MAX_ELEMENT_BYTES)
        val full = "[" + listOf(
            """{"id":"c2","data":[${chat(2)}],"metadata":{"title":"Second"}}""",
            """{"id":"c3","data":[${chat(3)}],"metadata":{}}""",
            """{"id":"c4","data":[${item("u4", "r4", null, 1, "user", "input_text", big)}]}""",
        ).joinToString(",") + "]"
        assertEquals(ImportSummary(chatsImported = 2, messagesImported = 4, itemsSkipped = 1), import(full))
        // c2 takes its metadata title; c3 has empty metadata and takes its first question instead.
        assertEquals(setOf("Second", "question 3"), listOf("near:c2", "near:c3").map { id ->
            repo.threads().first().single { it.id == id }.title
        }.toSet())

        // The same file again: every chat is already here.
        assertEquals(ImportSummary(chatsAlreadyHere = 2, itemsSkipped = 1), import(full))

        // Not an export.
        for (notAnExport in listOf("""{"hello":"world"}""", """[{"name":"a list"}]""")) {
            // An object and a list whose elements aren't chats are both refused with
            // NotAnExportException.
            assertTrue(runCatching { import(notAnExport) }.exceptionOrNull() is NotAnExportException)
        }
        db.close()
    }
}
