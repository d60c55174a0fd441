/*
 * Launches MainActivity through AppStart with seed_route "appearance". It picks blue, a serif
 * design and xlarge, goes back, and reads the text layout of the design row's "Aa" glyph. That
 * check shows the tint, font family and size come from the theme the activity applies. Setup marks
 * the app debuggable and arms UiTestSeeding before launch, and teardown disarms it so later tests
 * start unarmed.
 */
package ai.galdator.app

import android.content.pm.ApplicationInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J27: the tint and font picked on the appearance page reach the theme MainActivity wraps the app in. */
@RunWith(RobolectricTestRunner::class)
class AppearanceThemeTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        AppStart.prepare()
        // OR keeps the existing flags and adds only the debuggable bit.
        AppStart.app.applicationInfo.flags = AppStart.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        UiTestSeeding.instrumentationArmed = true
    }

    @After fun tearDown() {
        UiTestSeeding.instrumentationArmed = false
    }

    @Test fun pickedTintAndFontRestyleTheApp() {
        // use closes the scenario when the block ends, even if an assertion fails.
        AppStart.launch(rule, AppStart.launcher().putExtra("seed_route", "appearance")).use {
            rule.onNode(hasText("color")).performScrollTo().performClick()
            rule.onNode(hasText("blue")).performScrollTo().performClick()
            rule.onNode(hasContentDescription("back")).performClick()
            rule.onNode(hasText("design")).performScrollTo().performClick()
            rule.onNode(hasText("serif", substring = true)).performScrollTo().performClick()
            rule.onNode(hasText("size")).performScrollTo().performClick()
            rule.onNode(hasText("xlarge")).performScrollTo().performClick()
            rule.onNode(hasContentDescription("back")).performClick()

            // The design row's glyph is drawn in the theme's tint and title style.
            val layouts = mutableListOf<TextLayoutResult>()
            // The action fills layouts with the glyph's text layout, whose input style holds the
            // theme values.
            rule.onNode(hasText("Aa")).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            val style = layouts.single().layoutInput.style
            // The expected color is the blue tint of the dark palette.
            assertEquals(GaldatorPalette.dark(AppTintColor.BLUE).tint, style.color)
            assertEquals(FontFamily.Serif, style.fontFamily)
            // xlarge is expected to give the title style 19sp, compared with a 0.01 tolerance.
            assertEquals(19f, style.fontSize.value, 0.01f)
        }
    }
}
