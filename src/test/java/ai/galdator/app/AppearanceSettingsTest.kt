/*
 * Renders AppearanceSettingsScreen over AppSettings backed by SettingsPrefs and clicks through the
 * color, width, design and size choices. A second AppSettings on the same context then reads each
 * choice back, which proves the picks were written. The first instance's appearanceChanges counter
 * is also checked against the number of picks made.
 */
package ai.galdator.app

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J27: the appearance page writes the tint and font choices to the settings file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppearanceSettingsTest {
    @get:Rule(order = 0) val host = ComposeHost
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test fun tintAndFontChoicesLandInTheSettingsFile() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val settings = AppSettings(SettingsPrefs(context))
        rule.setContent { GaldatorTheme { AppearanceSettingsScreen(settings, onBack = {}) } }

        rule.onNodeWithText("color").performClick()
        rule.onNodeWithText("blue").performClick()
        // Color opens its own page; back returns to the list of appearance rows.
        rule.onNodeWithContentDescription("back").performClick()
        // Width is offered while the design is standard, so it is picked first.
        rule.onNodeWithText("width").performClick()
        rule.onNodeWithText("condensed", substring = true).performClick()
        rule.onNodeWithText("design").performClick()
        rule.onNodeWithText("serif", substring = true).performClick()
        rule.onNodeWithText("size").performClick()
        rule.onNodeWithText("xlarge").performClick()

        // A new instance reads only what SettingsPrefs stored, so matching values show
        // persistence, not in-memory state.
        val reread = AppSettings(SettingsPrefs(context))
        assertEquals(AppTintColor.BLUE, reread.appTintColor)
        assertEquals(AppFontWidth.CONDENSED, reread.appFontWidth)
        assertEquals(AppFontDesign.SERIF, reread.appFontDesign)
        assertEquals(AppFontSize.XLARGE, reread.appFontSize)
        // One change each for blue, condensed, serif and xlarge, giving four.
        assertEquals(4, settings.appearanceChanges.value)
    }
}
