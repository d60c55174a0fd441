/*
 * Builds the fixed light and dark color sets, with the user's tint resolved for each appearance.
 * Each factory fills every field from hard-coded colors or from the light or dark half of Palette
 * entries, then passes its own dark flag to tintColor so the tint follows the same appearance as
 * the rest.
 */
package ai.galdator.app

import androidx.compose.ui.graphics.Color

/** The Galdator palette for one appearance (light or dark). */
data class GaldatorPalette(
    val dark: Boolean,
    val background: Color,
    val secondaryBackground: Color,
    val tertiaryBackground: Color,
    val groupedBackground: Color,
    val groupedCard: Color,
    val label: Color,
    val secondaryLabel: Color,
    val tertiaryLabel: Color,
    val separator: Color,
    val fill: Color,
    val orange: Color,
    val green: Color,
    val blue: Color,
    val red: Color,
    val gray: Color,
    /** The user's tint — already resolved for the appearance. */
    val tint: Color,
    val accentFill: Color,
) {
    /**
     * Factories and tint lookup live here so callers only pick an appearance and a tint choice.
     */
    companion object {
        /**
         * The fill color is the only partly transparent one, and its alpha byte (0x29 here, 0x5C
         * in dark) is what differs between the two appearances.
         */
        fun light(tint: AppTintColor) = GaldatorPalette(
            dark = false,
            background = Color(0xFFFFFFFF), secondaryBackground = Color(0xFFF2F2F7),
            tertiaryBackground = Color(0xFFFFFFFF), groupedBackground = Color(0xFFF2F2F7),
            groupedCard = Color(0xFFFFFFFF), label = Color(0xFF000000),
            secondaryLabel = Color(0xFF6D6D72), tertiaryLabel = Color(0xFFAEAEB2),
            separator = Color(0xFFD8D8DC), fill = Color(0x29787880),
            orange = Palette.warningText.light, green = Palette.positiveText.light,
            blue = Color(0xFF007AFF), red = Color(0xFFFF3B30), gray = Color(0xFF8E8E93),
            tint = Companion.tintColor(tint, dark = false), accentFill = Palette.accentFill.light,
        )

        /**
         * Mirrors light field for field; dark = true is passed through to tintColor.
         */
        fun dark(tint: AppTintColor) = GaldatorPalette(
            dark = true,
            background = Color(0xFF000000), secondaryBackground = Color(0xFF1C1C1E),
            tertiaryBackground = Color(0xFF2C2C2E), groupedBackground = Color(0xFF000000),
            groupedCard = Color(0xFF1C1C1E), label = Color(0xFFFFFFFF),
            secondaryLabel = Color(0xFF98989F), tertiaryLabel = Color(0xFF636366),
            separator = Color(0xFF38383A), fill = Color(0x5C787880),
            orange = Palette.warningText.dark, green = Palette.positiveText.dark,
            blue = Color(0xFF0A84FF), red = Color(0xFFFF453A), gray = Color(0xFF8E8E93),
            tint = Companion.tintColor(tint, dark = true), accentFill = Palette.accentFill.dark,
        )

        /** Resolves a tint choice to its color for the given appearance; ORANGE uses the accent text color. */
        fun tintColor(tint: AppTintColor, dark: Boolean): Color = when (tint) {
            // Unlike the other cases, ORANGE follows Palette.accentText, so changing that entry
            // changes this tint too.
            AppTintColor.ORANGE -> Palette.accentText.of(dark)
            // Gives the same colors as the blue field in dark and light, so a BLUE tint matches
            // blue exactly.
            AppTintColor.BLUE -> if (dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
            AppTintColor.GREEN -> if (dark) Color(0xFF30D158) else Color(0xFF34C759)
            // Gives the same colors as the red field for each appearance.
            AppTintColor.RED -> if (dark) Color(0xFFFF453A) else Color(0xFFFF3B30)
            AppTintColor.PINK -> if (dark) Color(0xFFFF375F) else Color(0xFFFF2D55)
            AppTintColor.PURPLE -> if (dark) Color(0xFFBF5AF2) else Color(0xFFAF52DE)
            AppTintColor.INDIGO -> if (dark) Color(0xFF5E5CE6) else Color(0xFF5856D6)
            AppTintColor.TEAL -> if (dark) Color(0xFF40C8E0) else Color(0xFF30B0C7)
            AppTintColor.MINT -> if (dark) Color(0xFF63E6E2) else Color(0xFF00C7BE)
            AppTintColor.YELLOW -> if (dark) Color(0xFFFFD60A) else Color(0xFFFFCC00)
            AppTintColor.BROWN -> if (dark) Color(0xFFAC8E68) else Color(0xFFA2845E)
            // One value for both appearances, equal to the gray field.
            AppTintColor.GRAY -> Color(0xFF8E8E93)
            // Equals the label color of each appearance: white on the dark palette, black on the
            // light one.
            AppTintColor.MONOCHROME -> if (dark) Color(0xFFFFFFFF) else Color(0xFF000000)
        }
    }
}
