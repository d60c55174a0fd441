package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.inference.BraveWebSearchTool
import ai.galdator.inference.GroundingSource
import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: answers grounded with Brave web search through the started app's chat, against the OpenAI and Brave stand-ins. */
@RunWith(RobolectricTestRunner::class)
class WebSearchTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val servers = StandInServers.start(Settings(ports = mapOf(Role.OPENAI to 0, Role.BRAVE to 0)))
    private val db get() = ChatDatabase.get(AppStart.app)
    private val apollo = "https://space.example.com/apollo-11"

    @Before fun setUp() {
        AppStart.prepare()
        BraveWebSearchTool.endpoint = "${servers.url(Role.BRAVE)}/res/v1/llm/context"
        AppStart.emptyStore()
    }

    @After fun tearDown() {
        BraveWebSearchTool.endpoint = BraveWebSearchTool.ENDPOINT
        servers.close()
        AppStart.emptyStore()
    }

    /** Starts the app on a place at the OpenAI stand-in whose model takes tools. */
    private fun start(): ActivityScenario<MainActivity> = AppStart.launch(rule, AppStart.launcher()).also {
        val store = AppStart.state.providerStore
        store.currentProviderID = store.addProvider(
            Provider("stand-in", "stand-in", "${servers.url(Role.OPENAI)}/v1/chat/completions", "stand-in-chat", requiresAPIKey = false),
        )
        rule.waitForIdle()
    }

    private fun ask(text: String) {
        rule.onNodeWithTag("chat.input").performTextInput(text)
        rule.onNodeWithTag("chat.send").performClick()
    }

    private fun waitForText(text: String) = rule.waitUntil(40_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The sources stored with the chat's replies, once one has them. */
    private fun storedSources(): List<GroundingSource> {
        val thread = AppStart.state.openChats.keys.single()
        var sources = emptyList<GroundingSource>()
        rule.waitUntil(30_000) {
            // The chat's writes resume on the main looper, which only idling runs.
            rule.waitForIdle()
            val rows = runBlocking(Dispatchers.IO) { db.chatDao().messages(thread) }
            sources = rows.filter { it.role == "assistant" }.flatMap { GroundingSource.decodeList(it.sourcesJson) }
            sources.isNotEmpty()
        }
        return sources
    }

    @Test fun aGroundedReplyKeepsItsSourcesAndShowsThem() {
        start().use {
            AppStart.state.setBraveKey(servers.settings.braveKey)
            AppStart.state.setGroundingEnabled(true)
            ask("Search the web: when did Apollo 11 land on the Moon?")

            waitForText("Apollo 11 landed on the Moon on July 20, 1969.")
            assertEquals(listOf(apollo), storedSources().map { it.url })
            rule.onNodeWithTag("chat.sourcesChip", useUnmergedTree = true).performClick()
            rule.onNode(hasTestTag("sources.row.0") and hasText("Apollo 11: the first Moon landing", substring = true)).assertExists()
        }
    }

    @Test fun aKeylessSearchOffersAKeyAndARejectedKeyTurnsSearchOff() {
        start().use {
            // No key: the model's search is answered with the search policy, and the reply offers web search.
            ask("Search the web: when did Apollo 11 land on the Moon?")
            rule.waitUntil(40_000) { rule.onAllNodes(hasTestTag("chat.webOffer")).fetchSemanticsNodes().isNotEmpty() }
            AppStart.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("key", servers.settings.braveKey))
            rule.onNodeWithTag("chat.webOffer.paste").performScrollTo().performClick()
            // The accepted key is kept, grounding turns on and the question is asked again, grounded.
            waitForText("According to")
            assertEquals(servers.settings.braveKey, AppStart.state.braveKey())
            assertEquals(listOf(apollo), storedSources().map { it.url })

            // A key Brave refuses fails the turn; the card turns web search off and asks again without it.
            AppStart.state.setBraveKey("a-key-brave-refuses")
            ask("Look up how tall the Eiffel Tower is.")
            rule.waitUntil(40_000) { rule.onAllNodes(hasTestTag("chat.errorCard.disableSearch")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("chat.errorCard.disableSearch").performScrollTo().performClick()
            waitForText("you said \"Look up how tall the Eiffel Tower is.\"")
            assertFalse(AppStart.state.groundingEnabled.value)
        }
    }
}
