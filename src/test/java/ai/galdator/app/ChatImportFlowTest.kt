/*
 * Imports a chat export through the launched MainActivity in two ways. In one, the file is picked
 * from Settings and returned as the result of an ACTION_OPEN_DOCUMENT request. In the other,
 * another app hands it over as a VIEW or SEND intent. The content resolver serves each export from
 * export(n). importShown steps through confirm and done, and messagesOf reads the resulting thread
 * from the shared ChatDatabase. Because that database outlives each test, it is emptied before and
 * after every one. The expected thread id is "near:chat:" plus the first response id.
 */
package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J23, J24: a near.ai chat export imported from Settings, and one handed over by another app. */
@RunWith(RobolectricTestRunner::class)
class ChatImportFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so every use asks ChatDatabase for its instance again.
     */
    private val db get() = ChatDatabase.get(AppStart.app)

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.emptyStore()
    }

    @After fun tearDown() = AppStart.emptyStore()

    /** A single-chat export: one question and its answer, as response items. */
    private fun export(n: Int): String {
        // Builds one response item. previous_response_id is written only when previous is
        // non-null, so the first item in a chain has none.
        fun item(id: String, response: String, previous: String?, role: String, type: String, text: String) =
            """{"id":"$id","response_id":"$response",${previous?.let { "\"previous_response_id\":\"$it\"," } ?: ""}""" +
                """"created_at":${1_700_000_000 + n},"type":"message","role":"$role","status":"completed","content":[{"type":"$type","text":"$text"}]}"""
        // For n = 1, the user item u1 sits in response r1, and the assistant item a1 sits in s1
        // pointing back to r1. The thread is then expected as near:chat:r1.
        return "[" + item("u$n", "r$n", null, "user", "input_text", "question $n") + "," +
            item("a$n", "s$n", "r$n", "assistant", "output_text", "answer $n") + "]"
    }

    /**
     * Reads the first emission of the thread's message flow on the IO dispatcher and reduces it to
     * role and content pairs.
     */
    private fun messagesOf(thread: String) = runBlocking(Dispatchers.IO) {
        db.chatDao().observeMessages(thread).first().map { it.role to it.content }
    }

    /**
     * Polls for up to ten seconds until a node with the tag is present.
     */
    private fun wait(tag: String) = rule.waitUntil(10_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()

    /** The import page: check, confirm, run, done. */
    private fun importShown() {
        wait("import.confirm")
        rule.onNodeWithTag("import.confirm").performClick()
        wait("import.done")
        rule.onNodeWithTag("import.done").performClick()
        rule.waitForIdle()
    }

    @Test fun anExportPickedInSettingsIsImported() {
        val uri = Uri.parse("content://test.documents/near-export.json")
        // Registered before launch, so the uri can already be read when the picker result arrives.
        shadowOf(AppStart.app.contentResolver).registerInputStreamSupplier(uri) { export(1).byteInputStream() }
        AppStart.launch(rule, AppStart.launcher()).use { scenario ->
            rule.onNodeWithTag("chat.settings").performClick()
            rule.onNodeWithText("chats").performClick()
            rule.onNodeWithTag("chats.import").performClick()
            rule.onNodeWithTag("import.chooseFile").performScrollTo().performClick()
            scenario.onActivity { activity ->
                val asked = shadowOf(activity).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.action)
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
            }
            importShown()
            assertEquals(listOf("user" to "question 1", "assistant" to "answer 1"), messagesOf("near:chat:r1"))
            // Done returns to the chats settings it was opened from.
            rule.waitUntil(5_000) { gone("import.done") && !gone("chats.import") }
        }
    }

    @Test fun anExportViewedOrSentFromAnotherAppIsImported() {
        // Distinct n values give each action its own file, response ids and thread.
        for ((n, action) in listOf(2 to Intent.ACTION_VIEW, 3 to Intent.ACTION_SEND)) {
            val file = File(AppStart.app.cacheDir, "export-$n.json").apply { writeText(export(n)) }
            AppStart.launch(rule, AppStart.ofFile(action, file)).use {
                importShown()
                assertEquals(listOf("user" to "question $n", "assistant" to "answer $n"), messagesOf("near:chat:r$n"))
                // Done returns to the chat, and the copy of the export is gone.
                rule.waitUntil(5_000) { gone("import.done") && gone("chats.import") }
                // The import's copy of the export under IncomingExport.DIR must be gone once done
                // is pressed.
                assertEquals(0, File(AppStart.app.cacheDir, IncomingExport.DIR).list().orEmpty().size)
            }
        }
    }
}
