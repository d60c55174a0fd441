package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.providers.ModelCapabilities
import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J26: a turn keeps the turn service in the foreground; finished while away, it posts a reply notification whose tap opens the chat. */
@RunWith(RobolectricTestRunner::class)
class TurnNotificationTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = ChatDatabase.get(AppStart.app)
    /**
     * The 300 ms chunk delay keeps the reply streaming after the activity is stopped, so the reply
     * finishes while the app is away.
     */
    private val servers = StandInServers.start(Settings(ports = mapOf(Role.OPENAI to 0), chunkDelayMs = 300))

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.emptyStore()
    }

    @After fun tearDown() {
        servers.close()
        AppStart.emptyStore()
    }

    private fun shows(text: String) =
        rule.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag("chat.screen"))).fetchSemanticsNodes().isNotEmpty()

    @Test fun aReplyFinishedAwayIsAnnouncedAndItsTapOpensTheChat() {
        val app = AppStart.app as GaldatorApplication
        val state = AppState(app, db.chatDao()).also { app.state = it }
        state.providerStore.currentProviderID = state.providerStore.addProvider(
            Provider(
                "stand-in", "stand-in", "${servers.url(Role.OPENAI)}/v1/chat/completions", "stand-in-chat",
                requiresAPIKey = false, modelCapabilities = ModelCapabilities.COMPLETION,
            ),
        )
        // The shadow lets the test read notifications by tag and id and list all posted ones.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // Started as the tap starts it: the scenario follows its activity by the intent's action.
        AppStart.launch(rule, Intent(app, MainActivity::class.java)).use { scenario ->
            rule.onNodeWithTag("chat.input").performTextInput("hello there")
            rule.onNodeWithTag("chat.send").performClick()
            // A single open chat is the one just sent to; its id keys the result notification
            // below.
            val threadId = state.openChats.keys.single()

            // The turn service goes foreground with the quiet "thinking…" notification.
            rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService()?.component?.className == TurnService::class.java.name }
            // Robolectric does not run a started service on its own; building it from the queued
            // intent and calling create and startCommand (flags 0, start id 1) runs it, which is
            // where its foreground notification is set.
            val service = Robolectric.buildService(TurnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
            val working = shadowOf(service).lastForegroundNotification
            assertEquals("working", working.channelId)
            assertEquals("thinking…", working.extras.getString(Notification.EXTRA_TITLE))

            // Home, while the reply streams.
            scenario.moveToState(Lifecycle.State.CREATED)
            // The compose rule idles nothing while the activity is stopped.
            val end = System.currentTimeMillis() + 15_000
            // Polls for up to 15 s, idling the main looper and sleeping 50 ms each pass, because
            // while stopped nothing else advances the app's main-thread work.
            while (notifications.getNotification(TurnService.resultTag(threadId), TurnService.RESULT_ID) == null) {
                assertTrue("no reply notification", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            val result = notifications.getNotification(TurnService.resultTag(threadId), TurnService.RESULT_ID)
            assertEquals("replies", result.channelId)
            assertEquals("your answer is ready", result.extras.getString(Notification.EXTRA_TITLE))
            // Once the reply is announced, no notification on the "working" channel is left.
            assertTrue(notifications.allNotifications.none { it.channelId == "working" })

            // Back, in a new chat, the tap opens the answered one.
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.onNodeWithTag("chat.threads").performClick()
            rule.onNode(hasContentDescription("new chat")).performClick()
            // Two open chats, with "hello there" no longer on the chat screen, means the new empty
            // chat is what is shown.
            rule.waitUntil(5_000) { state.openChats.size == 2 && !shows("hello there") }
            // Sending the pending intent is recorded by Robolectric as a started activity rather
            // than delivered, so it is taken from the queue next.
            result.contentIntent.send()
            val tap = shadowOf(app).nextStartedActivity
            // FLAG_ACTIVITY_SINGLE_TOP means the tap goes to the running activity as a new intent,
            // which the next line delivers by hand.
            assertTrue(tap.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap) }
            // The answered chat's message shows again once the app handles the tap's intent.
            rule.waitUntil(5_000) { shows("hello there") }
        }
    }
}
