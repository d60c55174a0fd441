package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool
import ai.galdator.stubs.Role
import ai.galdator.stubs.Settings
import ai.galdator.stubs.StandInServers
import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J18: Settings → search: a Brave key is saved and checked against the Brave stand-in, search is switched, the key copied. */
@RunWith(RobolectricTestRunner::class)
class SearchSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The Brave port is given as 0, and the endpoint in setUp is read back through servers.url
     * rather than written with a fixed port.
     */
    private val servers = StandInServers.start(Settings(ports = mapOf(Role.BRAVE to 0)))

    @Before fun setUp() {
        AppStart.prepare()
        BraveWebSearchTool.endpoint = "${servers.url(Role.BRAVE)}/res/v1/llm/context"
    }

    @After fun tearDown() {
        BraveWebSearchTool.endpoint = BraveWebSearchTool.ENDPOINT
        servers.close()
        AppStart.emptyStore()
    }

    private fun submit(key: String) {
        // Only a text field under the "sheet"-tagged node is matched; onNode fails if more than
        // one field matches, so other editable fields elsewhere on screen cannot be hit.
        val field = rule.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("sheet")))
        // Replacement rather than input clears the previous key, so the second and third submits
        // do not append to the first.
        field.performTextReplacement(key)
        field.performImeAction()
    }

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aKeyIsSavedCheckedSwitchedAndCopied() {
        AppStart.launch(rule, AppStart.launcher()).use {
            rule.onNodeWithTag("chat.settings").performClick()
            rule.onNodeWithText("search").performScrollTo().performClick()
            val state = AppStart.state

            submit("a-key-brave-refuses")
            waitForText("brave didn't recognise this key")
            assertEquals("a-key-brave-refuses", state.braveKey())
            // A refused key is still stored, but grounding stays off.
            assertFalse(state.groundingEnabled.value)

            submit(servers.settings.braveKey)
            waitForText("brave accepted this key")
            assertEquals(servers.settings.braveKey, state.braveKey())
            // An accepted key switches grounding on.
            assertTrue(state.groundingEnabled.value)

            // Brave answers 429 once the plan's requests are spent: the key stays, out of credit.
            servers.settings.braveQuota = 0
            // The same key is sent again, and with the quota now 0 the check is answered as out of
            // credit rather than refused.
            submit(servers.settings.braveKey)
            waitForText("no credit left this month")

            // Grounding is on here after the accepted key, so this click turns it off.
            rule.onNodeWithText("enabled").performScrollTo().performClick()
            assertFalse(state.groundingEnabled.value)

            rule.onNodeWithContentDescription("copy key").performScrollTo().performClick()
            // Both !! fail the test if the clipboard service is missing or nothing was copied.
            val clip = AppStart.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(servers.settings.braveKey, clip.getItemAt(0).text.toString())
        }
    }
}
