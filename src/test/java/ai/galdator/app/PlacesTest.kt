/*
 * Exercises the where sheet, the cloud-key form and the model browser in the launched app, over
 * local OpenAI-style and Ollama servers. Tests seed places either by writing the providers file
 * before launch or by installing an AppState with added providers on the application. After each
 * pick they check AppStart.state and, through savedCurrent, what the config file on disk records
 * as current. The helpers open the sheet from the chat's model chip and find rows by the label
 * WhereProviderPresentation gives a place's model.
 */
package ai.galdator.app

import ai.galdator.chat.ChatDatabase
import ai.galdator.providers.ConfigStore
import ai.galdator.providers.ModelCatalog
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderConfigProjection
import ai.galdator.providers.WhereProviderPresentation
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.app.ActivityManager
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** J4, J6 and J9: the where sheet, the cloud-key form and the model browser as Root wires them, over the OpenAI and Ollama stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The Ollama server lists these two models; llava:7b is the one the vision test picks.
     */
    private val servers = StandInServers.start(Settings(
        ports = mapOf(Role.OPENAI to 0, Role.OLLAMA to 0), apiKey = "sk-stand-in", homeModels = listOf("llama3.2:3b", "llava:7b"),
    ))
    private val db get() = ChatDatabase.get(AppStart.app)
    private val config get() = File(File(AppStart.app.filesDir, "config"), "providers.json")

    @Before fun setUp() {
        AppStart.prepare()
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
    }

    @After fun tearDown() {
        UiTestSeeding.instrumentationArmed = false
        servers.close()
        AppStart.emptyStore()
    }

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun field(tag: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag(tag)))

    /** The place and model the saved config file has current. */
    private fun savedCurrent(): Pair<String?, String?> {
        // Loaded fresh from disk, so it shows what was saved rather than what the running app
        // holds.
        val store = ConfigStore(config).also { it.load() }
        val current = ProviderConfigProjection.providers(store.snapshot)
        // The model is null when the current id matches no saved provider.
        return current.currentProviderID to current.providers.firstOrNull { it.id == current.currentProviderID }?.model
    }

    private val openAiBase get() = "${servers.url(Role.OPENAI)}/v1"

    /** Taps a row of the where sheet, opened from the chat's model chip: the first that matches, so a recent row before a ready one. */
    private fun pickInWhere(row: SemanticsMatcher, last: Boolean = false) {
        rule.onNode(hasTestTag("chat.whereChip")).performClick()
        val rows = rule.onAllNodes(row and hasClickAction())
        (if (last) rows.onLast() else rows.onFirst()).performScrollTo().performClick()
    }

    /** A where-sheet row, named by its model. */
    private fun whereRow(p: Provider) = hasText(WhereProviderPresentation.modelLabel(p))

    @Test fun whereSwitchesPlacesAndReactivatesARecent() {
        val cloud = Provider.fireworks.copy(id = "fw")
        val desk = Provider("desk", "desk", "$openAiBase/chat/completions", "stand-in-chat", requiresAPIKey = false)
        config.parentFile.mkdirs()
        // The cloud place is saved as current, so the sheet opens with its row marked selected.
        ConfigStore(config).save(listOf(cloud, desk), cloud.id)
        val mb = 1024L * 1024
        // 2 700 mb of free memory is about 2.64 gb, which the footer is expected to show as 2.6
        // gb.
        shadowOf(AppStart.app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 2_700 * mb })
        // Free storage is registered as well, so the footer check tells memory apart from storage.
        ShadowStatFs.registerStats(AppStart.app.noBackupFilesDir, 47_000 * 256, 47_000 * 256, 47_000 * 256)
        AppStart.launch(rule, AppStart.launcher()).use {
            rule.onNode(hasTestTag("chat.whereChip")).performClick()
            rule.onNode(whereRow(cloud) and hasContentDescription("selected")).assertExists()
            // The desk row is found by its model label, counting clickable nodes only.
            rule.onNode(whereRow(desk) and hasClickAction()).performScrollTo().performClick()
            rule.waitUntil(15_000) { AppStart.state.selectedId.value == "desk" }
            assertEquals("desk" to "stand-in-chat", savedCurrent())

            // Back on the first place, then the desk again from its recents row.
            pickInWhere(whereRow(cloud), last = true)
            rule.waitUntil(15_000) { AppStart.state.selectedId.value == "fw" }
            pickInWhere(whereRow(desk))
            rule.waitUntil(15_000) { AppStart.state.selectedId.value == "desk" }
            assertEquals("desk" to "stand-in-chat", savedCurrent())

            // The phone scope's footer quotes free memory, not free storage.
            rule.onNode(hasTestTag("chat.whereChip")).performClick()
            rule.onNode(hasText("phone") and hasClickAction()).performClick()
            waitFor(hasText("2.6 gb of memory free", substring = true))
        }
    }

    @Test fun aCloudKeyPlaceAddedFromThePickerBecomesCurrent() {
        AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", "cloudkeypicker")).use {
            rule.onNode(hasTestTag("cloudKey.custom")).performScrollTo().performClick()
            waitFor(hasTestTag("place.endpoint"))
            field("place.name").performTextInput("stand-in cloud")
            // Entered as the bare /v1 base; the saved endpoint is checked with /chat/completions
            // added.
            field("place.endpoint").performTextInput(openAiBase)
            rule.onNode(hasTestTag("place.probe")).performClick()
            // Keyless, the 401 asks for a key (whether this probe or the one typing started answers last).
            waitFor(hasTestTag("place.key"))
            field("place.key").performTextInput("sk-stand-in")
            // The model rows are waited for after the key is typed, since the server lists its
            // models only to a keyed request.
            waitFor(hasTestTag("place.model.stand-in-vision"))
            rule.onNode(hasTestTag("place.model.stand-in-vision")).performScrollTo().performClick()
            rule.onNode(hasTestTag("place.save")).performClick()

            rule.waitUntil(15_000) { AppStart.state.selected?.name == "stand-in cloud" }
            val added = AppStart.state.selected!!
            assertEquals("$openAiBase/chat/completions", added.endpoint)
            assertEquals("stand-in-vision", added.model)
            // The key is stored for the new place, and the file records the place as current with
            // the picked model.
            assertEquals("sk-stand-in", AppStart.state.credentialFor(added))
            assertEquals(added.id to "stand-in-vision", savedCurrent())
        }
    }

    @Test fun aKeyedPresetsGetRowOpensItsCatalog() {
        val state = AppState(AppStart.app, db.chatDao()).also { (AppStart.app as GaldatorApplication).state = it }
        state.providerStore.addProvider(Provider.nvidia)
        state.providerStore.setCredential("sk-stand-in", Provider.nvidia.id)
        AppStart.launch(rule, AppStart.launcher()).use {
            rule.onNode(hasTestTag("chat.whereChip")).performClick()
            // A preset that has a key opens its catalog: the browser's search shows up and no
            // endpoint field does.
            rule.onNode(hasTestTag("where.preset.nvidia")).performScrollTo().performClick()
            waitFor(hasTestTag("browse.search"))
            rule.onNode(hasTestTag("place.endpoint")).assertDoesNotExist()
        }
    }

    @Test fun aVisionModelPickedFromAComputersModelsPageSeesImages() {
        val desk = Provider("desk", "desk", "${servers.url(Role.OLLAMA)}/v1/chat/completions", "llama3.2:3b", requiresAPIKey = false)
        config.parentFile.mkdirs()
        ConfigStore(config).save(listOf(desk), desk.id)
        AppStart.launch(rule, AppStart.launcher()).use {
            // Opens the row's more menu, then its details page listing the computer's models.
            pickInWhere(hasContentDescription("more"))
            rule.onNode(hasText("details")).performClick()
            waitFor(hasTestTag("browse.row.llava:7b"))
            rule.onNode(hasTestTag("browse.row.llava:7b")).performScrollTo().performClick()
            rule.waitUntil(15_000) { AppStart.state.selected?.model == "llava:7b" }
            // The app treats the picked llava model as able to see images.
            assertTrue(AppStart.state.canSeeImages(AppStart.state.selected!!))
        }
    }

    @Test fun browsingACatalogPicksAModelAndShowsItsCard() {
        // Four ids: one is a case variant of another and one is an embedding model, yet the
        // browser is expected to show 2 models.
        servers.settings.models = listOf("acme-writer-7b", "ACME-Writer-7B", "acme-viewer-9b", "text-embedding-3-small")
        // A cloud place (GENERIC catalog) on a name this machine can't reach: its list is read from the stand-in.
        val place = Provider("acme", "acme", "https://api.acme-models.test/v1/chat/completions", "acme-writer-7b")
        val state = AppState(AppStart.app, db.chatDao()).also { (AppStart.app as GaldatorApplication).state = it }
        state.providerStore.addProvider(place)
        state.providerStore.setCredential("sk-stand-in", place.id)
        // Catalog reads go to the OpenAI-style server at openAiBase, whatever the place's own
        // address; the second argument is ignored.
        state.catalogStore.list = { source, _, key, header -> ModelCatalog.liveCatalog(source, openAiBase, key, header) }
        AppStart.launch(rule, AppStart.launcher()).use {
            pickInWhere(hasContentDescription("more"))
            rule.onNode(hasText("details")).performClick()
            // Rows show ModelCatalog's display name, so the expected texts come from the same
            // function.
            val writer = ModelCatalog.displayName("acme-writer-7b")
            val viewer = ModelCatalog.displayName("acme-viewer-9b")
            waitFor(hasText(viewer))
            rule.onNode(hasText("2 models")).assertExists()
            rule.onNode(hasTestTag("browse.row.acme-writer-7b") and hasText(writer)).assertExists()
            rule.onNode(hasText(viewer)).performScrollTo().performClick()
            rule.waitUntil(15_000) { state.selected?.model == "acme-viewer-9b" }
            assertEquals("acme" to "acme-viewer-9b", savedCurrent())
            // The list request sent the place's key as a bearer token.
            assertTrue(servers.received.any { it.uri == "/v1/models" && it.headers["authorization"] == "Bearer sk-stand-in" })

            // The model card of the chip, from the live list.
            rule.onNode(hasTestTag("chat.whereChip")).performTouchInput { longClick() }
            rule.onNode(hasText("model info") and hasAnyAncestor(hasTestTag("chat.whereChipMenu"))).performClick()
            waitFor(hasTestTag("modelCard.id") and hasText("acme-viewer-9b", substring = true))
        }
    }
}
