/*
 * Renders ThreadsScreen on its own, with three fixed threads and a fixed clock, and checks its
 * recency grouping and its search. nowMs always returns the same noon, so threads one hour, one
 * day and thirty days before it fall under "today", "yesterday" and "earlier" whatever the real
 * time. onSearch returns the hit only for the exact query "attestation", and onOpenHit records the
 * pair it is given for the last assert.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.search.ChatSearchResult
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J21/J22: the chats list groups by recency, and a search shows and opens its hit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThreadsScreenTest {
    /**
     * Order 0 makes ComposeHost the outer rule, set up before the compose rule and torn down after
     * it.
     */
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun groupsChatsByDayAndShowsASearchHit() {
        val zone = ZoneId.systemDefault()
        // Noon is built in the system default zone, so the hour and day offsets below land on the
        // intended local days.
        val noon = LocalDate.of(2026, 3, 12).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        val hour = 3_600_000L
        val threads = listOf(
            ThreadEntity("t1", "lunch plans", noon - hour),
            ThreadEntity("t2", "trip notes", noon - 24 * hour),
            ThreadEntity("t3", "tax questions", noon - 30 * 24 * hour),
        )
        val hit = ChatSearchResult("m9", "t3", "assistant", noon - 30 * 24 * hour, "the \u0001attestation\u0002 report")
        var opened: Pair<String, ChatSearchResult>? = null
        rule.setContent {
            GaldatorTheme {
                ThreadsScreen(
                    threads = threads,
                    onOpen = {},
                    onNew = {},
                    onClose = {},
                    onSearch = { query -> if (query == "attestation") listOf(hit) else emptyList() },
                    onOpenHit = { id, result -> opened = id to result },
                    nowMs = { noon },
                )
            }
        }
        // Each group header is checked alongside the one thread it should hold.
        for (label in listOf("today", "lunch plans", "yesterday", "trip notes", "earlier", "tax questions")) {
            rule.onNodeWithText(label).assertExists()
        }

        rule.onNode(hasSetTextAction()).performTextInput("attestation")
        // Moves the test clock on 500 ms before checking for results, allowing for any delay
        // between typing and the search.
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("results").assertExists()
        // While results show, the grouped list is gone.
        rule.onNodeWithText("lunch plans").assertDoesNotExist()
        rule.onNodeWithText("the attestation report").performClick()
        // The hit's thread id comes back paired with the result itself.
        assertEquals("t3" to hit, opened)
    }
}
