package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.chat.ChatRepository
import ai.galdator.providers.ModelCapabilities
import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import ai.galdator.stubs.keystore.AndroidKeyStoreStandIn
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J2: a prompt typed and sent in the chat streams back the reply the OpenAI stand-in computes from it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatScreenTest {
    /**
     * Ordered first so that the host activity is registered with the package manager before
     * createComposeRule starts it.
     */
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()
    private val servers = StandInServers.start(Settings(ports = mapOf(Role.OPENAI to 0), apiKey = "sk-stand-in"))

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The cast fails the test outright if the database does not open as Ready.
     */
    private val db = (ChatDatabase.open(context) as ChatDatabase.Open.Ready).db

    @After fun stop() {
        servers.close()
        // The store is one per process: it is left empty for the tests that open it next.
        runBlocking { ChatRepository(db.chatDao()).deleteAll() }
    }

    @Test fun aSentPromptShowsTheStreamedReply() {
        // Installed before AppState is built and before the credential below is stored.
        AndroidKeyStoreStandIn.install()
        val state = AppState(context, db.chatDao())
        val repository = ChatRepository(db.chatDao())
        // A place whose model completes text and takes no tools, so the turn is one round.
        val place = Provider(
            "stand-in", "stand-in", "http://127.0.0.1:${servers.port(Role.OPENAI)}/v1/chat/completions", "stand-in-chat",
            modelCapabilities = ModelCapabilities.COMPLETION,
        )
        val placeId = state.providerStore.addProvider(place)
        state.providerStore.setCredential("sk-stand-in", placeId)
        state.providerStore.currentProviderID = placeId
        // Same arguments as the root passes; the lambda gives the id "t-1" when a new thread is
        // made.
        val threadId = runBlocking { repository.newOrCurrentThread(null, 1L) { "t-1" } }
        // As the root builds it for a chat route, over the app state's place, key and transport.
        val model = ChatViewModel(
            repository, threadId, { state.selected }, state::credentialFor, state::groundingKey,
            state::searchKeyTurnedOff, state::localContextTokens, state.session,
            systemPrompt = { state.settings.systemPrompt }, makeTransport = state::transportFor,
            canSeeImages = state::canSeeImages,
        )

        rule.setContent {
            GaldatorTheme {
                ChatScreen(
                    model = model, title = "chat", snapshot = null, focusTick = 0, hasProvider = true, hasPlaces = true,
                    hasKey = true, onThreads = {}, onSettings = {}, onWhere = {}, modelLabel = "stand-in-chat",
                    chipPlace = null, locality = null, downloadFraction = null, offerDownload = false, waitingLabel = null,
                    onModelCard = null, onCopyModel = {}, singleTurnOnly = false, onTrust = {}, onRecheckTrust = {},
                    showDetails = false, reasoningChip = null, shareDraft = null, onDismissDraft = {},
                    webSearchChip = WebSearchChipState.UNCONFIGURED, onWebSearchChip = {}, toolsSupported = true,
                    offerImageDownload = false, onImageDownload = {}, errorRecovery = { null }, onDisableWebSearch = {},
                    groundingFallback = false, onCopy = {}, messageId = null, haptics = false, onPickPhotos = null,
                    onShareImage = {}, onCopyImage = {}, onSaveImage = {}, onCamera = null, onOpenUri = null, onDecode = null,
                    onFindImageModel = {}, imagesRefused = false, imageSwitch = null,
                )
            }
        }
        rule.onNodeWithTag("chat.input").performTextInput("hello there")
        rule.onNodeWithTag("chat.send").performClick()

        rule.waitUntil(15_000) {
            rule.onAllNodesWithText("Turn 1: you said \"hello there\".", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(servers.received.any { it.uri == "/v1/chat/completions" && "hello there" in it.body })
        // The turn ends with the reply stored in the thread.
        rule.waitUntil(15_000) {
            // Both conditions are needed: the reply can show on screen while streaming before it
            // is saved as an assistant message.
            !model.state.value.isStreaming &&
                runBlocking { db.chatDao().messages(threadId) }.any { it.role == "assistant" && "hello there" in it.content }
        }
    }

    @Test fun aHalfArrivedLastWordLeavesTheWholeWordsBeforeItShowing() {
        val feed = StreamRevealFeed()
        // The first step lands inside the last word, which is still arriving.
        feed.arrive("ab cdefghijklmnopqrstuvwxyz", StreamReveal.Origin.ON_DEVICE, 0L)
        // Worked example: at time 0 the frame is "ab", length 2, since the space and the partly
        // arrived word after it are held back.
        assertEquals(2, feed.frame(0L).length)
    }
}
