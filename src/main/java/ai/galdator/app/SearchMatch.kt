package ai.galdator.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** How a search match looks in a session row. */
internal object SearchMatch {
    /** The color for matched text: the palette's label color. */
    fun color(palette: GaldatorPalette): Color = palette.label

    /** Title weight: normal while searching, semibold otherwise. */
    fun titleWeight(searching: Boolean): FontWeight = when (searching) {
        // Titles use Normal weight only while searching; SemiBold is the default.
        true -> FontWeight.Normal
        false -> FontWeight.SemiBold
    }
}
