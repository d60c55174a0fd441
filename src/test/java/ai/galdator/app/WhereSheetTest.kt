/*
 * Drives the WhereSheet composable under Robolectric with a cloud provider and a home provider
 * that has two equipped models, and checks what the sheet shows and which callbacks fire. A row is
 * found by the label WhereProviderPresentation.modelLabel gives its Equipped pair, so the matcher
 * uses the same text the sheet renders rather than a copied string. The first test follows a row
 * click and a row's menu into onActivate, and the download row into onStartDownload. The second
 * narrows the rows with the home segment and then the images filter.
 */
package ai.galdator.app

import ai.galdator.providers.Equipped
import ai.galdator.providers.LocalModel
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereProviderPresentation
import android.app.Application
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J4: the where sheet names each equipped model in its own row, marks the one in use, and acts on the row's model. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WhereSheetTest {
    /**
     * The lower order makes this the outer rule, so it is in place before the compose rule sets up
     * and stays until after it tears down.
     */
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun rowsNameTheirModelsAndActOnThem() {
        // The id is set to "fw" so it matches selectedId below, which makes this provider's model
        // the one in use.
        val cloud = Provider.fireworks.copy(id = "fw")
        val home = Provider(
            "home-1", "studio", "http://192.168.1.20:11434/v1/chat/completions", "llama3.2",
            requiresAPIKey = false, equippedModels = listOf("llama3.2", "qwen3:4b"),
        )
        // Records every Equipped passed to onActivate, so the test can check that the first click
        // produced exactly one activation and that the menu produced the last one.
        val activated = mutableListOf<Equipped>()
        var download: LocalModel? = null
        rule.setContent {
            GaldatorTheme {
                WhereSheet(
                    providers = listOf(cloud, home),
                    selectedId = "fw",
                    problem = null,
                    onSelect = {},
                    onBack = {},
                    onActivate = { activated += it },
                    onStartDownload = { download = it },
                )
            }
        }
        // Matches the sheet's label for this provider and model plus a click action, so a menu
        // item or plain text with the same words does not count as the row.
        fun row(p: Provider, model: String) =
            hasText(WhereProviderPresentation.modelLabel(Equipped(p, model).asActive)) and hasClickAction()
        // Only the model in use carries the check.
        rule.onNode(row(cloud, cloud.model) and hasContentDescription("selected")).assertExists()
        // Both home models are equipped but not selected, so neither of their rows may carry the
        // selected description.
        rule.onNode(row(home, "llama3.2") and hasContentDescription("selected")).assertDoesNotExist()
        rule.onNode(row(home, "qwen3:4b") and hasContentDescription("selected")).assertDoesNotExist()

        // The row is scrolled to first because the home rows may lie below the visible part of the
        // sheet; the click must produce exactly one activation, for qwen3:4b.
        rule.onNode(row(home, "qwen3:4b")).performScrollTo().performClick()
        assertEquals(Equipped(home, "qwen3:4b"), activated.single())
        // The row's menu acts on its own model.
        rule.onNode(hasContentDescription("more") and hasAnyAncestor(row(home, "llama3.2"))).performClick()
        // The menu opened is the "more" button inside the llama3.2 row, so "use for chat" must
        // activate that row's model and not the one clicked before.
        rule.onNode(hasText("use for chat")).performClick()
        assertEquals(Equipped(home, "llama3.2"), activated.last())

        // The get rows offer the phone's recommended model.
        rule.onNode(hasContentDescription("download") and hasClickAction()).performScrollTo().performClick()
        // Only checks that some model was handed to onStartDownload; the test does not pin which
        // one.
        assertNotNull(download)
    }

    @Test fun theScopeAndAShowOnlyFilterNarrowTheRows() {
        val cloud = Provider.fireworks.copy(id = "fw")
        val home = Provider(
            "home-1", "studio", "http://192.168.1.20:11434/v1/chat/completions", "llama3.2",
            requiresAPIKey = false, equippedModels = listOf("llama3.2", "qwen3:4b"),
        )
        rule.setContent {
            GaldatorTheme {
                WhereSheet(
                    providers = listOf(cloud, home), selectedId = "fw", problem = null, onSelect = {}, onBack = {},
                    readsImages = { it.model == "qwen3:4b" },
                )
            }
        }
        // The same row matcher as in the first test: the rendered label plus a click action.
        fun row(p: Provider, model: String) =
            hasText(WhereProviderPresentation.modelLabel(Equipped(p, model).asActive)) and hasClickAction()
        // The home segment leaves the cloud row out.
        rule.onNode(hasText("home") and hasClickAction()).performClick()
        // The home segment is chosen first, so only the two home models may remain.
        rule.onNode(row(cloud, cloud.model)).assertDoesNotExist()
        rule.onNode(row(home, "llama3.2")).assertExists()
        // Showing only models that read images leaves the one that does, and the count says so.
        rule.onNodeWithTag("where.filter.control").performClick()
        rule.onNodeWithTag("where.filter.images").performClick()
        rule.onNode(row(home, "llama3.2")).assertDoesNotExist()
        rule.onNode(row(home, "qwen3:4b")).assertExists()
        // One model reads images out of the two rows the home segment left.
        rule.onNodeWithTag("where.filter.count").assertTextEquals("1 of 2")
    }
}
