/*
 * Seeds chat threads and their messages straight into the Room store, launches the main activity
 * on a seeded route, and drives the thread list and the chats settings through Compose semantics.
 * Before each test the app is marked debuggable, UI test seeding is armed and the store is
 * emptied; after each test seeding is disarmed and the store is emptied again. Most checks wait on
 * AppStart.state (index readiness, open chats) or on the store itself, with a 15 second limit,
 * rather than on fixed delays.
 */
package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.search.ChatSearchIndex
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J21 and J22: the chat list as MainActivity opens it on its seeded route — search, new, delete, delete all. */
@RunWith(RobolectricTestRunner::class)
class ChatListTest {
    /**
     * An empty rule: no content is set here, and AppStart.launch starts the activity whose Compose
     * tree the rule's finders search.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each access calls ChatDatabase.get after setUp has run AppStart.prepare; a
     * plain property would be evaluated when the test instance is built, before setUp.
     */
    private val db get() = ChatDatabase.get(AppStart.app)
    private val zone = ZoneId.systemDefault()

    @Before fun setUp() {
        AppStart.prepare()
        // Both the debuggable flag and instrumentationArmed are set before any launch in a test,
        // so every launch sees them.
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
        // Emptying before the test as well keeps threads left by an earlier test in the same
        // process out of the list.
        AppStart.emptyStore()
    }

    @After fun tearDown() {
        UiTestSeeding.instrumentationArmed = false
        AppStart.emptyStore()
    }

    /**
     * Noon local time on the date the given number of days back, as epoch millis; for example,
     * daysAgo(0) is today at 12:00 in the system zone, which is later than now when the test runs
     * in the morning.
     */
    private fun daysAgo(days: Long) = LocalDate.now(zone).minusDays(days).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()

    /** A thread whose messages say [texts], one a minute from [at]. */
    private fun seed(id: String, title: String, at: Long, texts: List<String>) = runBlocking(Dispatchers.IO) {
        // The thread is upserted before its messages. Message ids are "<id>-<i>", even indexes are
        // user turns and odd ones are assistant turns, and each comes a minute after the last, so
        // longThread's message 2 is a user turn at at + 120000 and message 39 is at at + 39
        // minutes.
        db.chatDao().upsertThread(ThreadEntity(id, title, at))
        texts.forEachIndexed { i, text ->
            db.chatDao().upsertMessage(MessageEntity("$id-$i", id, if (i % 2 == 0) "user" else "assistant", text, at + i * 60_000L))
        }
    }

    /**
     * The seed_route extra picks the screen the activity opens on; callers wrap the result in use
     * so the launch closes when their block ends.
     */
    private fun launchOn(route: String) = AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", route))

    /**
     * Leaves out any text field under the chat.screen tag, so the chat composer's input can't
     * match instead of the list's search field.
     */
    private fun searchField() = rule.onNode(hasSetTextAction() and !hasAnyAncestor(hasTestTag("chat.screen")))

    /**
     * Polls for up to 15 seconds until at least one node matches; unlike onNode, this does not
     * fail when several nodes match.
     */
    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Limited to the chat.transcript subtree, so the same text in a list row or search snippet
     * does not count.
     */
    private fun inTranscript(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("chat.transcript"))

    /**
     * Forty messages, and only index 2 carries the searched words. The match sits near the top, so
     * opening at the match has to leave the last message (turn 39) off screen.
     */
    private val longThread = List(40) { i -> if (i == 2) "the attestation report came back clean" else "turn $i of a long talk about the weather" }

    @Test fun searchOpensTheChatAtTheMatchedMessage() {
        seed("t-long", "weather talk", daysAgo(3), longThread)
        seed("t-new", "groceries", daysAgo(0), listOf("milk and bread"))
        launchOn("threads").use {
            // Waiting for the index means the query goes through it and not through the store
            // fallback the next test covers.
            rule.waitUntil(15_000) { AppStart.state.search.isReady }
            searchField().performTextInput("attestation")
            waitFor(hasText("weather talk"))
            waitFor(hasText("attestation", substring = true) and hasAnyAncestor(hasTestTag("threads.list")))
            // "groceries" has no message containing "attestation", so it is filtered out of the
            // results.
            rule.onNode(hasText("groceries")).assertDoesNotExist()
            rule.onNode(hasText("weather talk")).performClick()
            rule.waitUntil(15_000) { "t-long" in AppStart.state.openChats }
            waitFor(inTranscript("the attestation report came back clean"))
            rule.onNode(inTranscript("the attestation report came back clean")).assertIsDisplayed()
            // Shows that the transcript opened scrolled to the match, not to its end.
            rule.onNode(inTranscript("turn 39 of a long talk about the weather")).assertIsNotDisplayed()
        }
    }

    @Test fun searchFallsBackToTheStoreWhileTheIndexIsUnavailable() {
        // A folder where the index file goes: the index can't open, so it never becomes ready.
        ChatSearchIndex.sidecarFile(AppStart.app.getDatabasePath("galdator-chat.db"), false)!!.mkdirs()
        seed("t-long", "weather talk", daysAgo(3), longThread)
        seed("t-new", "groceries", daysAgo(0), listOf("milk and bread"))
        launchOn("threads").use {
            // A fixed pause gives the index time to fail to open before the assert confirms that
            // it is still not ready.
            Thread.sleep(500)
            assertFalse(AppStart.state.search.isReady)
            searchField().performTextInput("milk")
            waitFor(hasText("results"))
            rule.onNode(hasText("groceries")).assertExists()
            rule.onNode(hasText("weather talk")).assertDoesNotExist()
        }
    }

    /**
     * Reads the first emission of the thread list from the store, independent of what the UI
     * shows.
     */
    private fun threadIds() = runBlocking(Dispatchers.IO) { db.chatDao().observeThreads().first().map { it.id }.toSet() }

    /**
     * Drains pending work first so that earlier deletes reach the index before the query; the !!
     * fails the test if search returns null.
     */
    private fun indexed(query: String) = runBlocking { AppStart.state.search.drainPendingWork(); AppStart.state.search.search(query)!!.map { it.threadID } }

    @Test fun newOpenDeleteAndDeleteAll() {
        seed("t-today", "today's chat", System.currentTimeMillis(), listOf("a note on parsnips"))
        seed("t-yesterday", "yesterday's chat", daysAgo(1), listOf("a note on turnips"))
        seed("t-old", "old chat", daysAgo(40), listOf("a note on radishes"))
        launchOn("threads").use {
            rule.waitUntil(15_000) { AppStart.state.search.isReady }

            // Open a chat, then start a new one; a second "new" reuses the still-empty chat.
            rule.onNode(hasTestTag("threads.list")).performScrollToNode(hasText("old chat"))
            rule.onNode(hasText("old chat")).performClick()
            rule.waitUntil(15_000) { "t-old" in AppStart.state.openChats }
            rule.onNode(hasTestTag("chat.threads")).performClick()
            rule.onNode(hasContentDescription("new chat")).performClick()
            // The new chat's id is not known in advance: it is the one open chat that is not among
            // the three seeded ids.
            rule.waitUntil(15_000) { AppStart.state.openChats.keys.any { it !in setOf("t-today", "t-yesterday", "t-old") } }
            val fresh = AppStart.state.openChats.keys.single { it !in setOf("t-today", "t-yesterday", "t-old") }
            rule.onNode(hasTestTag("chat.threads")).performClick()
            rule.onNode(hasContentDescription("new chat")).performClick()
            rule.waitForIdle()
            // Exactly four threads: the seeded three plus one new chat, since the second "new" did
            // not add a fifth.
            assertEquals(setOf("t-today", "t-yesterday", "t-old", fresh), threadIds())

            // Swipe the open chat away and confirm: it goes, and a new chat takes its place.
            rule.onNode(hasTestTag("chat.threads")).performClick()
            rule.onNode(hasTestTag("threads.list")).performScrollToNode(hasText("yesterday's chat"))
            rule.onNode(hasText("yesterday's chat")).performClick()
            rule.waitUntil(15_000) { "t-yesterday" in AppStart.state.openChats }
            rule.onNode(hasTestTag("chat.threads")).performClick()
            rule.onNode(hasTestTag("threads.list")).performScrollToNode(hasTestTag("main.rail.t-yesterday"))
            rule.onNode(hasTestTag("main.rail.t-yesterday")).performTouchInput { swipeLeft() }
            rule.onNode(hasText("Delete")).performClick()
            // Both conditions are checked because the replacement chat can be added after the
            // delete; four means t-today, t-old, fresh and the replacement.
            rule.waitUntil(15_000) { "t-yesterday" !in threadIds() && threadIds().size == 4 }
            val replacement = (threadIds() - setOf("t-today", "t-old", fresh)).single()
            rule.waitUntil(15_000) { replacement in AppStart.state.openChats }
        }
        // Delete all from the chats settings: the store and the index empty, and a new chat stands in.
        launchOn("chats").use {
            rule.onNode(hasText("delete all chats")).performScrollTo().performClick()
            // An exact match on "delete", so the row labelled "delete all chats" does not match
            // and only the confirm button does.
            rule.onNode(hasText("delete")).performClick()
            rule.waitUntil(15_000) { "t-old" !in threadIds() }
            assertEquals(1, threadIds().size)
            // "radishes" only appeared in t-old, so an empty result shows that the index was
            // cleared too.
            assertEquals(emptyList<String>(), indexed("radishes"))
        }
    }
}
