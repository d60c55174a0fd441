package ai.galdator.app

import ai.galdator.providers.LocalModel
import ai.galdator.providers.Provider
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J4: the where sheet lists the places and phone models it is given and reports the pick. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WhereSheetTest {
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun listsPlacesAndModelsAndReportsThePick() {
        val cloud = Provider.fireworks.copy(id = "fw")
        val home = Provider("home-1", "studio", "http://192.168.1.20:11434/v1/chat/completions", "llama3.2", requiresAPIKey = false)
        var picked: String? = null
        var download: LocalModel? = null
        rule.setContent {
            GaldatorTheme {
                WhereSheet(
                    providers = listOf(cloud, home),
                    selectedId = "fw",
                    problem = null,
                    onSelect = { picked = it },
                    onBack = {},
                    onStartDownload = { download = it },
                )
            }
        }
        rule.onNodeWithText("fireworks · in use").assertExists()
        rule.onNodeWithText(home.canonicalName).performClick()
        assertEquals("home-1", picked)
        // The phone models offered for download are listed after the places; the first is picked.
        val offers = rule.onAllNodesWithText("get ", substring = true)
        offers.onFirst().performScrollTo().performClick()
        offers.onFirst().assertTextContains("get ${download?.displayName} · ", substring = true)
    }
}
