package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import android.content.ComponentCallbacks2
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J13: a chat with the phone model runs on the LiteRT-LM stand-in engine, which stays resident until memory pressure frees the engine. */
@RunWith(RobolectricTestRunner::class)
class OnDeviceChatTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val db get() = ChatDatabase.get(AppStart.app)

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.emptyStore()
    }

    @After fun tearDown() = AppStart.emptyStore()

    @Test fun thePhoneModelAnswersAndTrimMemoryFreesItsEngine() {
        val app = AppStart.app as GaldatorApplication
        val state = AppState(app, db.chatDao()).also { app.state = it }
        val model = state.localCatalog.first()
        state.localStorage.file(model).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64) { it.toByte() })
        // Installed weights: the phone place is saved and selected.
        state.startAndSelect(model)

        AppStart.launch(rule, AppStart.launcher()).use {
            rule.onNodeWithTag("chat.input").performTextInput("hello phone")
            rule.onNodeWithTag("chat.send").performClick()
            rule.waitUntil(15_000) {
                rule.onAllNodesWithText("echo (turn 1): hello phone").fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(setOf(state.localStorage.file(model).path), state.residentEngines.value)
            // The reply is stored, finished (the chat's writes resume on the main looper, which idling runs).
            rule.waitUntil(15_000) {
                rule.waitForIdle()
                runBlocking(Dispatchers.IO) { db.chatDao().messages(state.openChats.keys.single()) }
                    .any { it.role == "assistant" && it.status == "complete" && it.content == "echo (turn 1): hello phone" }
            }

            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
            rule.waitUntil(5_000) { state.residentEngines.value.isEmpty() }
        }
    }
}
