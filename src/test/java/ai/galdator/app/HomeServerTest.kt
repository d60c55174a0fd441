/*
 * Drives the launched app through the Compose rule against local test servers that answer as
 * Ollama and as an OpenAI-style API, then checks both the screen and the app's state. setUp marks
 * the app debuggable and arms UiTestSeeding before any launch, and tearDown disarms it, closes the
 * servers and empties the store. Each test either seeds a route through the launch intent or
 * plants a saved providers file before launching. It then reads AppStart.state and the servers'
 * received requests to see what was probed, sent and stored. The pull test launches twice, so the
 * second launch starts from what the first one stored.
 */
package ai.galdator.app

import ai.galdator.providers.ConfigStore
import ai.galdator.providers.LocalServerKind
import ai.galdator.providers.OllamaDownloadCenter
import ai.galdator.providers.Provider
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J7 and J10: a computer on the network, against the Ollama stand-in, through the started app. */
@RunWith(RobolectricTestRunner::class)
class HomeServerTest {
    /**
     * An empty rule: no content is set here, and each test starts the activity itself through
     * AppStart.launch.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Port 0 lets each role take a free port, so addresses are read back through url. The library
     * entry is the model the pull test downloads, and the key is the one typed in for the keyed
     * computer.
     */
    private val servers = StandInServers.start(
        Settings(ports = mapOf(Role.OLLAMA to 0, Role.OPENAI to 0), library = setOf("gemma4:e4b"), apiKey = "sk-stand-in"),
    )
    /**
     * A getter, so the address is read from the running servers at each use rather than fixed at
     * construction.
     */
    private val ollama get() = servers.url(Role.OLLAMA)

    /** A computer saved by an earlier run, before its server's kind was known. */
    private val desk get() = Provider("desk-1", "desk", "$ollama/v1/chat/completions", "llama3.2:3b", requiresAPIKey = false)

    @Before fun setUp() {
        AppStart.prepare()
        // Set before the launch inside each test. tearDown turns the seeding switch back off so it
        // does not carry over into other classes.
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
    }

    @After fun tearDown() {
        UiTestSeeding.instrumentationArmed = false
        servers.close()
        AppStart.emptyStore()
    }

    /**
     * Writes the providers file the app loads as its saved configuration, with this one place
     * current. Called before launch, so the app starts on it.
     */
    private fun plant(place: Provider) =
        ConfigStore(File(File(AppStart.app.filesDir, "config"), "providers.json")).save(listOf(place), place.id)

    /**
     * The test tag sits on a container, so this matches the editable node inside it rather than
     * the tagged node itself.
     */
    private fun field(tag: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    /**
     * Polls until some node's text contains the string, failing after ms milliseconds (10 seconds
     * by default).
     */
    private fun waitFor(text: String, ms: Long = 10_000) =
        rule.waitUntil(ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun connectingAComputerProbesSavesAndCachesIt() {
        // The test expects the seeded route to open on the add form for a computer, whose name and
        // endpoint fields it fills next.
        AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", "add:|COMPUTER")).use {
            field("place.name").performTextInput("desk")
            field("place.endpoint").performTextInput(ollama.removePrefix("http://"))
            // Waits for the served model's row, so the save below has a model to pick from.
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("place.model.llama3.2:3b")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("place.save").performClick()
            // Lets the save settle, because the assertions that follow read state without waiting.
            rule.waitForIdle()
            val state = AppStart.state
            val place = state.providers.value.single()
            assertEquals("$ollama/v1/chat/completions", place.endpoint)
            assertEquals("llama3.2:3b", place.model)
            assertEquals(place.id, state.selectedId.value)
            // The saved computer is probed: its kind and served models are cached and recorded.
            rule.waitUntil(10_000) { state.homeProbe.info(place)?.kind == LocalServerKind.OLLAMA }
            assertEquals(listOf("llama3.2:3b"), state.homeProbe.info(place)?.models)
            assertEquals(LocalServerKind.OLLAMA, state.storedKind(place))
        }
    }

    @Test fun aComputerThatNeedsAKeyIsProbedWithIt() {
        AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", "add:|COMPUTER")).use {
            field("place.name").performTextInput("box")
            // The OpenAI-style server, addressed with its /v1 prefix and no scheme.
            field("place.endpoint").performTextInput(servers.url(Role.OPENAI).removePrefix("http://") + "/v1")
            // The key field is waited for, not assumed, because this server wants a key before it
            // lists its models.
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("place.key")).fetchSemanticsNodes().isNotEmpty() }
            field("place.key").performTextInput("sk-stand-in")
            rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("place.model.stand-in-chat")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("place.model.stand-in-chat").performScrollTo().performClick()
            rule.onNodeWithTag("place.save").performClick()
            val state = AppStart.state
            rule.waitUntil(10_000) { state.providers.value.isNotEmpty() }
            val place = state.providers.value.single()
            // The probe that follows the save carries the key, so the server's models are known.
            rule.waitUntil(10_000) { state.homeProbe.info(place) != null }
            assertEquals(listOf("stand-in-chat", "stand-in-vision"), state.homeProbe.info(place)?.models)
        }
    }

    @Test fun firstSendLearnsTheServerIsOllamaAndChatsThroughIt() {
        plant(desk)
        AppStart.launch(rule, AppStart.launcher()).use {
            // The planted desk has no stored kind, so the first send has to learn it.
            assertEquals(null, AppStart.state.storedKind(desk))
            rule.onNodeWithTag("chat.input").performTextInput("hello there")
            rule.onNodeWithTag("chat.send").performClick()
            waitFor("Turn 1: you said \"hello there\".", 15_000)
            val asked = servers.received.map { "${it.method} ${it.uri}" }
            // indexOf returns -1 for a missing request, which leaves an empty range. The check
            // passes only when the version probe was received before the chat post: indexes 0 and
            // 2 give 0 in 0 until 2.
            assertTrue(asked.toString(), asked.indexOf("GET /api/version") in 0 until asked.indexOf("POST /v1/chat/completions"))
            assertTrue(servers.received.any { it.uri == "/v1/chat/completions" && "\"llama3.2:3b\"" in it.body })
            assertEquals(LocalServerKind.OLLAMA, AppStart.state.storedKind(desk))
        }
    }

    /** Closes the where sheet, opens it again from the chip and lets its refresh probe the computer. */
    private fun reopenWhere(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        // Counts /api/ps requests so far. The wait below needs one more, which shows the reopened
        // sheet probed the computer again.
        val probes = servers.received.count { it.uri == "/api/ps" }
        rule.onNodeWithTag("chat.whereChip").performClick()
        rule.waitUntil(10_000) { servers.received.count { it.uri == "/api/ps" } > probes }
        // A fixed pause after the probe arrives, then idle, gives its answer time to reach the
        // sheet before the caller asserts.
        Thread.sleep(500)
        rule.waitForIdle()
    }

    /** Opens the download page from the where sheet's "add a model to" row, drawn in the open sheet once its refresh has seen the computer is an Ollama server. */
    private fun downloadPage() {
        rule.onNodeWithTag("chat.whereChip").performClick()
        waitFor("add a model to")
        rule.onNode(hasText("add a model to", substring = true)).performScrollTo().performClick()
    }

    @Test fun pullingAModelShowsProgressEquipsItAndNamesAModelTheServerCantFind() {
        plant(desk)
        // Slows the server's streamed pull, so fractions between 0 and 1 can be seen and the sheet
        // can be reopened mid-pull.
        servers.settings.chunkDelayMs = 300
        AppStart.launch(rule, AppStart.launcher()).use { scenario ->
            val center = AppStart.state.downloads
            val seen = mutableListOf<Double>()
            // Collects download rows in a separate IO scope, recording each fraction of the
            // gemma4:e4b row. It is cancelled once the pull is done.
            val watch = CoroutineScope(Dispatchers.IO).launch {
                center.downloads.collect { rows -> rows.firstOrNull { it.id == "gemma4:e4b" }?.fraction?.let { seen += it } }
            }
            downloadPage()
            rule.onNodeWithText("gemma4:e4b").performScrollTo().performClick()
            rule.onNodeWithText("download").performClick()
            // The page stays open while the server pulls; its way out reads "close".
            waitFor("close")
            rule.onNodeWithText("close").performClick()
            // The where sheet, opened again while the server pulls, keeps the model being pulled, and after it lands.
            reopenWhere(scenario)
            // Checked before the pull finishes: the model being pulled is already the selected
            // one.
            assertEquals("gemma4:e4b", AppStart.state.selected?.model)
            rule.waitUntil(10_000) { center.download("gemma4:e4b")?.phase == OllamaDownloadCenter.Download.Phase.Done }
            watch.cancel()
            // At least one fraction strictly between 0 and 1 means progress was reported, not just
            // the end state.
            assertTrue(seen.toString(), seen.any { it > 0.0 && it < 1.0 })
            reopenWhere(scenario)
            assertEquals("gemma4:e4b", AppStart.state.selected?.model)
            // The pulled model is appended after the place's existing model.
            assertEquals(listOf("llama3.2:3b", "gemma4:e4b"), AppStart.state.providerById("desk-1")!!.equipped)
        }
        // The download page lists the pulled model as installed; a name the server can't pull fails with the not-found message, and stays to retry.
        servers.settings.chunkDelayMs = 0
        // A second launch in the same test, starting from what the first one saved, with no chunk
        // delay.
        AppStart.launch(rule, AppStart.launcher()).use { scenario ->
            downloadPage()
            waitFor("· installed")
            // The first editable node other than the chat input, which on the download page is its
            // model name field.
            rule.onAllNodes(hasSetTextAction() and !hasTestTag("chat.input")).onFirst().performTextInput("nosuch-model:1b")
            rule.onNodeWithText("download").performClick()
            val center = AppStart.state.downloads
            rule.waitUntil(40_000) { center.download("nosuch-model:1b")?.phase is OllamaDownloadCenter.Download.Phase.Failed }
            assertEquals(
                OllamaDownloadCenter.Download.Phase.Failed(OllamaDownloadCenter.PullFailure.NoSuchModel.message),
                center.download("nosuch-model:1b")?.phase,
            )
            rule.onNodeWithTag("ollamaPull.retry").assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            reopenWhere(scenario)
            // The failed name still ends up as the place's selected model.
            assertEquals("nosuch-model:1b", AppStart.state.selected?.model)
        }
    }
}
