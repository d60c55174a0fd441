/*
 * Launches the app with no extras, opens settings from the chat, goes to credits, taps the Coil
 * row, then reads the next started activity from Robolectric's shadow application. The expected
 * URL comes from the CREDITS entry itself, so the test checks that the row opens its own link.
 */
package ai.galdator.app

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J30: Settings → credits: a row opens its project's page in the browser. */
@RunWith(RobolectricTestRunner::class)
class CreditsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = AppStart.prepare()

    @After fun tearDown() = AppStart.emptyStore()

    @Test fun aCreditRowOpensItsPage() {
        AppStart.launch(rule, AppStart.launcher()).use {
            rule.onNodeWithTag("chat.settings").performClick()
            rule.onNodeWithText("credits").performScrollTo().performClick()
            // single fails if no entry or more than one entry is named Coil.
            val coil = CREDITS.single { it.name == "Coil" }
            rule.onNodeWithText(coil.name).performScrollTo().performClick()
            val opened = shadowOf(AppStart.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(coil.url, opened.dataString)
        }
    }
}
