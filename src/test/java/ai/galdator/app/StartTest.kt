package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ThreadEntity
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1, J21–J26 entries: MainActivity as the launcher starts it, with each intent the system can hand it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = ChatDatabase.get(AppStart.app)

    // The JVM keeps ChatDatabase's one instance from test to test: each starts and leaves it empty.
    @Before fun setUp() {
        AppStart.prepare()
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    @After fun tearDown() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    private fun seedThread(id: String, at: Long) = runBlocking(Dispatchers.IO) {
        db.chatDao().upsertThread(ThreadEntity(id, "chat $id", at))
        db.chatDao().upsertMessage(MessageEntity("$id-q", id, "user", "a question in $id", at))
    }

    private fun threadCount() = runBlocking(Dispatchers.IO) { db.chatDao().observeThreads().first().size }

    /** The thread of the chat the started app shows. */
    private fun shownThread(): String {
        rule.waitUntil(5_000) { AppStart.state.openChats.size == 1 }
        return AppStart.state.openChats.keys.single()
    }

    @Test fun freshStartShowsAnEmptyChatWithItsComposer() {
        AppStart.launch(rule, AppStart.launcher()).use {
            val id = shownThread()
            assertTrue(AppStart.state.openChats.getValue(id).state.value.messages.isEmpty())
            assertEquals(1, threadCount())
            rule.onNode(hasSetTextAction()).assertExists()
        }
    }

    @Test fun secondStartReopensTheNewestThread() {
        val first = AppStart.launch(rule, AppStart.launcher()).use { shownThread() }
        seedThread("t-older", System.currentTimeMillis() - 86_400_000L)
        AppStart.launch(rule, AppStart.launcher()).use { assertEquals(first, shownThread()) }
        assertEquals(2, threadCount())
    }

    @Test fun openThreadIntentOpensThatThread() {
        seedThread("t-older", System.currentTimeMillis() - 86_400_000L)
        seedThread("t-newer", System.currentTimeMillis())
        AppStart.launch(rule, AppStart.openThread("t-older")).use { assertEquals("t-older", shownThread()) }
    }

    @Test fun sharedTextLandsInANewChatsDraft() {
        seedThread("t-newer", System.currentTimeMillis())
        AppStart.launch(rule, AppStart.sendText("shared from another app")).use {
            assertNotEquals("t-newer", shownThread())
            rule.onNode(hasSetTextAction() and hasText("shared from another app")).assertExists()
        }
    }

    @Test fun everyCrawlRouteOpensItsScreen() {
        // A debug build armed for instrumentation, as the UI-test seeding asks.
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
        try {
            for (sample in RouteCodec.CRAWL_SAMPLES) {
                AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", sample)).use {
                    assertTrue(sample, rule.onAllNodesWithTag("sheet").fetchSemanticsNodes().isNotEmpty())
                }
            }
        } finally {
            UiTestSeeding.instrumentationArmed = false
        }
    }
}
