/*
 * Renders ModelBrowserScreen by itself with a fixed door of two models, then checks its count
 * line, the images filter and the pick callback.
 */
package ai.galdator.app

import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelCapability
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J9: the browser lists the door's models, the images filter narrows them, and a pick is reported. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ModelBrowserScreenTest {
    /**
     * Order 0 places this rule outside the compose rule, so it wraps it.
     */
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun listsFiltersAndPicks() {
        val writer = KnownModel("acme/writer-7b", "writer 7b", "acme", "", capabilities = setOf(ModelCapability.TOOLS))
        // Only this model has VISION, so the images filter leaves it alone: 1 of 2.
        val viewer = KnownModel("acme/viewer-9b", "viewer 9b", "acme", "", capabilities = setOf(ModelCapability.TOOLS, ModelCapability.VISION))
        var picked: KnownModel? = null
        rule.setContent {
            GaldatorTheme {
                ModelBrowserScreen(door = ModelBrowserDoor(listOf(writer, viewer)), onPick = { picked = it }, onBack = {}, currentModel = writer.id)
            }
        }
        rule.onNodeWithText("writer 7b").assertExists()
        rule.onNodeWithText("viewer 9b").assertExists()
        rule.onNodeWithText("2 models").assertExists()

        rule.onNodeWithTag("browse.filter.VISION").performClick()
        rule.onNodeWithText("writer 7b").assertDoesNotExist()
        rule.onNodeWithText("1 of 2 · images").assertExists()
        rule.onNodeWithText("viewer 9b").performClick()
        // Tapping the row reports that model through onPick.
        assertEquals(viewer, picked)
    }
}
