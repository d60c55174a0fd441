/*
 * Launches MainActivity through AppStart with each kind of intent a start can bring (the launcher,
 * an open-thread intent, shared text, and a seeded crawl route) and checks which chat thread the
 * app then shows. Each test starts and ends with an emptied store. seedThread writes threads
 * straight into ChatDatabase before launch, and shownThread waits for exactly one open chat and
 * returns its id for comparison. One test builds and installs its own AppState before launch to
 * check an offline start.
 */
package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ThreadEntity
import ai.galdator.providers.Provider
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
import org.robolectric.shadows.ShadowLog

/** J1, J21–J26 entries: MainActivity as the launcher starts it, with each intent the system can hand it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so ChatDatabase.get runs on each use, only after setUp has prepared the app.
     */
    private val db get() = ChatDatabase.get(AppStart.app)

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.emptyStore()
    }

    @After fun tearDown() = AppStart.emptyStore()

    /**
     * Blocks on the IO dispatcher until both rows are written; each thread gets one user message
     * stamped at the thread's own time.
     */
    private fun seedThread(id: String, at: Long) = runBlocking(Dispatchers.IO) {
        db.chatDao().upsertThread(ThreadEntity(id, "chat $id", at))
        db.chatDao().upsertMessage(MessageEntity("$id-q", id, "user", "a question in $id", at))
    }

    /**
     * first() takes the current emission of the observed list, giving the thread count at this
     * moment.
     */
    private fun threadCount() = runBlocking(Dispatchers.IO) { db.chatDao().observeThreads().first().size }

    /** The thread of the chat the started app shows. */
    private fun shownThread(): String {
        // Waits up to 5 s for the chat to open; single() below then throws if more than one key is
        // present.
        rule.waitUntil(5_000) { AppStart.state.openChats.size == 1 }
        return AppStart.state.openChats.keys.single()
    }

    @Test fun freshStartShowsAnEmptyChatWithItsComposer() {
        AppStart.launch(rule, AppStart.launcher()).use {
            val id = shownThread()
            assertTrue(AppStart.state.openChats.getValue(id).state.value.messages.isEmpty())
            // A fresh start creates exactly one thread, the empty chat shown.
            assertEquals(1, threadCount())
            rule.onNode(hasSetTextAction()).assertExists()
        }
    }

    @Test fun secondStartReopensTheNewestThread() {
        // The first start creates a thread at the current time; the seeded one is 86,400,000 ms (a
        // day) older, so the second start must reopen the first, and the count is 2 because no new
        // thread is made.
        val first = AppStart.launch(rule, AppStart.launcher()).use { shownThread() }
        seedThread("t-older", System.currentTimeMillis() - 86_400_000L)
        AppStart.launch(rule, AppStart.launcher()).use { assertEquals(first, shownThread()) }
        assertEquals(2, threadCount())
    }

    @Test fun openThreadIntentOpensThatThread() {
        seedThread("t-older", System.currentTimeMillis() - 86_400_000L)
        seedThread("t-newer", System.currentTimeMillis())
        // The older thread is opened although a newer one exists, so the intent's id wins over
        // recency.
        AppStart.launch(rule, AppStart.openThread("t-older")).use { assertEquals("t-older", shownThread()) }
    }

    @Test fun sharedTextLandsInANewChatsDraft() {
        seedThread("t-newer", System.currentTimeMillis())
        AppStart.launch(rule, AppStart.sendText("shared from another app")).use {
            // The shared text must start a new chat rather than land in the newest existing
            // thread.
            assertNotEquals("t-newer", shownThread())
            rule.onNode(hasSetTextAction() and hasText("shared from another app")).assertExists()
        }
    }

    @Test fun offlineStartKeepsTheNearAIPlaceQuietlyAndWarmsThePhoneModel() {
        val app = AppStart.app as GaldatorApplication
        // Installed on the application before launch, so the provider, credential and model set up
        // below are in the state the started app finds.
        val state = AppState(app, db.chatDao()).also { app.state = it }
        val nearAI = Provider.nearAI.copy(model = "retired-model")
        state.providerStore.addProvider(nearAI)
        state.providerStore.setCredential("near-key", nearAI.id)
        val model = state.localCatalog.first()
        // Writes 64 bytes at the model's file path, creating its directories first, before
        // startAndSelect selects that model.
        state.localStorage.file(model).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64))
        state.startAndSelect(model)
        AppStart.launch(rule, AppStart.launcher()).use {
            shownThread()
            // No network here: the live NEAR AI list is out of reach, and the place stays as saved.
            rule.waitUntil(10_000) { ShadowLog.getLogsForTag("galdator").any { "/v1/models unavailable" in it.msg } }
            assertEquals("retired-model", state.providerById(nearAI.id)!!.model)
            // A null mergeNotice means nothing is announced about the saved place.
            assertEquals(null, state.mergeNotice.value)
            // onStart loaded the selected phone model ahead of the first turn.
            rule.waitUntil(5_000) { state.residentEngines.value == setOf(state.localStorage.file(model).path) }
        }
    }

    @Test fun everyCrawlRouteOpensItsScreen() {
        // A debug build armed for instrumentation, as the UI-test seeding asks.
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // The debuggable flag and the armed flag are both set before any seed_route extra is sent;
        // the armed flag is reset in finally, so a failing sample cannot leave it on for later
        // tests.
        UiTestSeeding.instrumentationArmed = true
        try {
            for (sample in RouteCodec.CRAWL_SAMPLES) {
                AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", sample)).use {
                    // The sample is the assertion message, so a failure names the route whose
                    // sheet did not appear.
                    assertTrue(sample, rule.onAllNodesWithTag("sheet").fetchSemanticsNodes().isNotEmpty())
                }
            }
        } finally {
            UiTestSeeding.instrumentationArmed = false
        }
    }
}
