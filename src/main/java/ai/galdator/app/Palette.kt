package ai.galdator.app

import androidx.compose.ui.graphics.Color

/**
 * The fixed light/dark color pairs the app spells out literally, collected in one place.
 */
internal object Palette {

    /**
     * The two colors of one fixed accent, named so each reads as what it picks rather than by position. A value shared across both modes is the same [Color] twice.
     */
    data class Pair(val light: Color, val dark: Color) {
        /** This pair for the given scheme. */
        infix fun of(dark: Boolean): Color = if (dark) this.dark else light
    }

    /**
     * The accent fill. One hex in both modes.
     */
    val accentFill = Pair(Color(0xFFFF7A1A), Color(0xFFFF7A1A))

    /**
     * Text painted with the brand accent — a deeper shade in light mode, the fill's own hex in dark.
     */
    val accentText = Pair(Color(0xFFC2410C), Color(0xFFFF7A1A))

    /** Text painted in the success green. */
    val positiveText = Pair(Color(0xFF15803D), Color(0xFF30D158))

    /**
     * Text painted in the amber warning color.
     */
    val warningText = Pair(Color(0xFFB45309), Color(0xFFFF9F0A))

    /**
     * Every text color pair above, by the name its call sites use, both modes.
     */
    val textPairs: List<kotlin.Pair<String, Pair>> = listOf(
        "accentText" to accentText,
        "positiveText" to positiveText,
        "warningText" to warningText,
    )
}
