package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.MessageEntity
import ai.galdator.inference.ReasoningControl
import ai.galdator.inference.ReasoningEffort
import ai.galdator.providers.ModelCapabilities
import ai.galdator.providers.Provider
import ai.galdator.stubs.Received
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The chat's jobs through the started app (MainActivity, Root's chat view model and screen,
 * the app state) against the stand-in servers: a place on the OpenAI role, or on the Ollama
 * role where the reasoning fields are at stake (a home Ollama server takes `reasoning_effort`).
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val servers = StandInServers.start(Settings(ports = mapOf(Role.OPENAI to 0, Role.OLLAMA to 0), apiKey = "sk-stand-in"))
    private val db get() = ChatDatabase.get(AppStart.app)
    private var app: ActivityScenario<MainActivity>? = null
    private lateinit var place: Provider

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.emptyStore()
    }

    @After fun tearDown() {
        (AppStart.app as GaldatorApplication).state?.run { settings.shouldPlayHaptics = true; setDeveloperMode(false) }
        app?.close()
        servers.close()
        ReasoningEffort.forgetRefusals()
        ReasoningControl.forget()
        AppStart.emptyStore()
    }

    /** Starts the app and selects a place on [role]; returns the chat's model as Root built it. */
    private fun start(role: Role, model: String, key: String? = "sk-stand-in", tools: Boolean = false): ChatViewModel {
        app = AppStart.launch(rule, AppStart.launcher())
        val state = AppStart.state
        val id = state.providerStore.addProvider(
            Provider("", "stand-in", "${servers.url(role)}/v1/chat/completions", model, requiresAPIKey = key != null,
                modelCapabilities = if (tools) null else ModelCapabilities.COMPLETION),
        )
        key?.let { state.providerStore.setCredential(it, id) }
        state.providerStore.currentProviderID = id
        place = state.providerById(id)!!
        until { state.openChats.size == 1 }
        return state.openChats.values.single()
    }

    /** Lets the app run (its main looper included) until [done] holds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun type(prompt: String) {
        rule.onNodeWithTag("chat.input").performTextInput(prompt)
        rule.onNodeWithTag("chat.send").performClick()
    }

    private fun stored(): List<MessageEntity> = runBlocking(Dispatchers.IO) {
        db.chatDao().observeThreads().first().flatMap { db.chatDao().messages(it.id) }
    }

    /** Waits until the store holds the question and its finished reply, and returns the reply. */
    private fun storedReply(status: String = "complete"): MessageEntity {
        until { stored().any { it.role == "assistant" && it.status == status } }
        return stored().single { it.role == "assistant" }
    }

    private fun chats(): List<JsonObject> = servers.received.filter { it.uri.endsWith("/chat/completions") }.map(Received::json)

    private fun replyMenu(text: String, item: String) {
        rule.onAllNodesWithText(text, substring = true).onFirst().performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
    }

    private fun back() = app!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { rule.waitForIdle() }

    /** J2, J28: the system prompt and haptics set in the chats settings; the prompt goes out with the key, streamed back and stored. */
    @Test fun aPromptGoesOutWithTheKeyAndTheSystemPromptAndItsReplyIsStored() {
        val chat = start(Role.OPENAI, "stand-in-chat")
        rule.onNodeWithTag("chat.settings").performClick()
        rule.onNodeWithText("chats").performClick()
        rule.onNodeWithText("haptics").performClick()
        rule.onNodeWithText("system prompt").performClick()
        rule.onNode(hasSetTextAction() and hasText("knowledgeable", substring = true)).performTextReplacement("Answer like a pirate.")
        repeat(3) { back() }
        assertFalse(AppStart.state.settings.shouldPlayHaptics)
        type("hello")
        assertEquals("Turn 1: you said \"hello\".", storedReply().content)
        until { chat.state.value.messages.lastOrNull()?.streaming == false }
        val sent = servers.received.single { it.uri == "/v1/chat/completions" }
        assertEquals("Bearer sk-stand-in", sent.headers.entries.single { it.key.equals("Authorization", true) }.value)
        val body = sent.json()
        assertEquals("stand-in-chat", body["model"].toString().trim('"'))
        assertEquals("true", body["stream"].toString())
        val system = body["messages"].toString()
        assertTrue(system, "Answer like a pirate." in system && "knowledgeable, direct" !in system)
    }

    /** J5: the level picked on the where sheet's reasoning bar goes out on the next send (the bar shows in developer mode). */
    @Test fun thePickedReasoningLevelGoesOutOnTheNextSend() {
        start(Role.OLLAMA, "llama3.2:3b", key = null)
        AppStart.state.setDeveloperMode(true)
        rule.onNodeWithTag("chat.whereChip").performClick()
        // Opening the sheet probes the computer: it is an Ollama server, whose control has levels, and the bar comes up.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("where.reasoning").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("where.reasoning").performClick()
        rule.onNodeWithTag("reasoning.level.medium").performClick()
        until { AppStart.state.settings.storedReasoningLevel(place) == "medium" }
        repeat(2) { back() }
        type("hello")
        until { chats().size == 1 }
        assertEquals("medium", chats().single()["reasoning_effort"].toString().trim('"'))
    }

    /** J29: developer mode shows the tool-call rows of a turn and the last request's debug card, key redacted. */
    @Test fun developerModeShowsToolCallRowsAndTheRequestDebugCard() {
        start(Role.OPENAI, "stand-in-chat", tools = true)
        rule.onNodeWithTag("chat.settings").performClick()
        rule.onNodeWithText("developer mode").performScrollTo().performClick()
        back()
        type("Search the web: when did Apollo 11 land on the Moon?")
        storedReply()
        until { rule.onAllNodesWithTag("chat.requestDebug").fetchSemanticsNodes().isNotEmpty() }
        val card = rule.onNodeWithTag("chat.requestDebug")
        card.assert(hasAnyDescendant(hasText("/v1/chat/completions", substring = true)))
        card.assert(!hasAnyDescendant(hasText("sk-stand-in", substring = true)))
        // The card is tall; the row above the reply is reached by scrolling up to it.
        rule.onNodeWithTag("chat.transcript").performScrollToNode(hasTestTag("chat.toolCall"))
    }

    /** J3: stop keeps the partial reply, retry replaces it, copy takes it, think harder re-asks and supersedes it. */
    @Test fun stopRetryCopyAndThinkHarderWorkOnTheReply() {
        val chat = start(Role.OLLAMA, "llama3.2:3b", key = null)
        servers.settings.chunkDelayMs = 100
        type("tell me about the sea and the sky and the hills")
        until { chat.state.value.messages.last().text.isNotEmpty() }
        rule.onNodeWithTag("chat.stop").performClick()
        val stopped = storedReply("stopped")
        assertTrue(stopped.content.isNotEmpty() && "hills" !in stopped.content)

        servers.settings.chunkDelayMs = 0
        rule.runOnUiThread { chat.retryLastTurn() }
        val full = "Turn 1: you said \"tell me about the sea and the sky and the hills\"."
        assertEquals(full, storedReply().content)
        assertEquals(1, stored().count { it.role == "user" })

        replyMenu(full, ReplyMenu.COPY)
        val clip = AppStart.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(full, clip.getItemAt(0).text.toString())

        val first = storedReply()
        replyMenu(full, ReplyMenu.THINK_HARDER)
        until { stored().any { it.role == "assistant" && it.id != first.id } }
        assertEquals("high", chats().last()["reasoning_effort"].toString().trim('"'))
        assertNotEquals(first.id, storedReply().id)
        assertEquals(1, stored().count { it.role == "user" })
    }

    /** J3: a failed turn shows its error until a retry from the card succeeds. */
    @Test fun aRejectedKeyShowsTheErrorUntilARetrySucceeds() {
        start(Role.OPENAI, "stand-in-chat", key = "sk-wrong")
        type("hello")
        until { rule.onAllNodesWithText("http 401", substring = true).fetchSemanticsNodes().isNotEmpty() }
        AppStart.state.providerStore.setCredential("sk-stand-in", place.id)
        rule.onNodeWithTag("chat.errorCard.retry").performClick()
        assertEquals("Turn 1: you said \"hello\".", storedReply().content)
        until { rule.onAllNodesWithTag("chat.errorCard").fetchSemanticsNodes().isEmpty() }
    }

    /** J3: a server that refuses the reasoning fields gets the turn again without them. */
    @Test fun refusedReasoningFieldsAreLeftOutAndTheTurnRunsAgain() {
        start(Role.OLLAMA, "llama3.2:3b", key = null)
        servers.settings.refusedFields = setOf("reasoning_effort")
        type("hello")
        assertEquals("Turn 1: you said \"hello\".", storedReply().content)
        val (refused, rerun) = chats().takeLast(2)
        assertTrue("reasoning_effort" in refused)
        assertFalse("reasoning_effort" in rerun)
        assertTrue(ReasoningEffort.wasRefused(place))
    }
}

private fun Received.json(): JsonObject = Json.parseToJsonElement(body).jsonObject
