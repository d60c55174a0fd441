package ai.galdator.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

/**
 * Theme.
 *
 * The `dark` flag picks the dark or light palette; [GaldatorTheme] defaults
 * to dark.
 */

/** The theme does not follow the system light/dark setting. */
const val FOLLOWS_SYSTEM_APPEARANCE = false

/** Holds the resolved palette so any composable can read it. */
val LocalGaldatorPalette = staticCompositionLocalOf { GaldatorPalette.dark(AppTintColor.ORANGE) }

/**
 * Maps a palette onto the Material color scheme. Each container role uses its accent at 18% alpha
 * and puts the palette label on top.
 */
private fun scheme(p: GaldatorPalette): ColorScheme {
    // Bright accents (yellow, teal, mint, and white on dark) take black
    // content on top; every other accent takes white.
    val onT = when (p.tint) {
        // The tint is matched by exact ARGB equality, so a tint that differs from these values by
        // even one channel falls through to white content.
        Color(0xFFFFCC00), Color(0xFFFFD60A), Color(0xFF63E6E2), Color(0xFF00C7BE) -> Color(0xFF000000)
        Color(0xFFFFFFFF) -> if (p.dark) Color(0xFF000000) else Color(0xFFFFFFFF)
        else -> Color(0xFFFFFFFF)
    }
    // Start from the stock Material scheme and override the roles the palette drives.
    val base = if (p.dark) darkColorScheme() else lightColorScheme()
    // surfaceTint is transparent, so raised Material surfaces keep the palette backgrounds instead
    // of mixing in the accent.
    return base.copy(
        primary = p.tint,
        onPrimary = onT,
        primaryContainer = p.tint.copy(alpha = 0.18f),
        onPrimaryContainer = p.label,
        secondary = p.gray,
        onSecondary = Color.White,
        secondaryContainer = p.secondaryBackground,
        onSecondaryContainer = p.label,
        tertiary = p.orange, onTertiary = Color.White, tertiaryContainer = p.orange.copy(alpha = 0.18f), onTertiaryContainer = p.label,
        background = p.background, onBackground = p.label,
        surface = p.background, onSurface = p.label,
        surfaceVariant = p.secondaryBackground, onSurfaceVariant = p.secondaryLabel,
        surfaceDim = p.background,
        surfaceContainerLowest = p.secondaryBackground,
        surfaceContainerHigh = p.tertiaryBackground,
        surfaceContainerHighest = p.tertiaryBackground,
        surfaceContainerLow = p.secondaryBackground,
        surfaceTint = Color.Transparent,
        outline = p.separator,
        outlineVariant = p.separator,
        error = p.red, onError = Color.White, errorContainer = p.red.copy(alpha = 0.18f), onErrorContainer = p.label,
        inverseSurface = p.label, inverseOnSurface = p.background,
        scrim = Color.Black,
    )
}

/** Corner radii for the Material shape scale. */
val GaldatorShapes =
    Shapes(
        extraSmall = RoundedCornerShape(6.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(20.dp),
        extraLarge = RoundedCornerShape(24.dp),
    )

/**
 * Build the Material Typography from a font family and a scale factor.
 * Every size and line height is multiplied by [scale], so all text styles
 * grow together.
 */
fun galdatorTypography(
    family: FontFamily,
    scale: Float,
): Typography {
    // One text style step; the line height defaults to 1.3 × the size.
    fun style(
        size: Int,
        weight: FontWeight = FontWeight.Normal,
        line: Int = (size * 1.3f).toInt(),
    ): TextStyle =
        TextStyle(
            fontSize = (size * scale).sp,
            fontWeight = weight,
            fontFamily = family,
            lineHeight = (line * scale).sp,
        )

    // The default line height truncates: bodySmall 13 × 1.3 = 16.9 gives 16, and bodyLarge 17
    // gives 22. Both size and line height are then scaled.
    return Typography(
        displayLarge = style(34, FontWeight.Bold),
        displayMedium = style(28, FontWeight.Bold),
        displaySmall = style(22, FontWeight.Bold),
        headlineLarge = style(28, FontWeight.Bold),
        headlineMedium = style(22, FontWeight.Bold),
        headlineSmall = style(20, FontWeight.SemiBold),
        titleLarge = style(20, FontWeight.SemiBold),
        titleMedium = style(17, FontWeight.SemiBold),
        titleSmall = style(15, FontWeight.SemiBold),
        bodyLarge = style(17),
        bodyMedium = style(16),
        bodySmall = style(13),
        labelLarge = style(15, FontWeight.Medium),
        labelMedium = style(13, FontWeight.Medium),
        labelSmall = style(12),
    )
}

/**
 * The font design → a font family:
 *  - STANDARD → Roboto Flex at the [width] chip's `wdth` value, falling back
 *    to the `sans-serif` generic when the width is STANDARD or the font file
 *    can't be read.
 *  - SERIF → `FontFamily.Serif`.
 *  - ROUNDED → `FontFamily.SansSerif`.
 *  - MONOSPACED → `FontFamily.Monospace`.
 * Only STANDARD honors the width.
 */
fun AppFontDesign.family(width: AppFontWidth = AppFontWidth.STANDARD): FontFamily =
    when (this) {
        // Null from flexFamily covers both a STANDARD width and a missing Roboto Flex file.
        AppFontDesign.STANDARD -> width.flexFamily() ?: FontFamily.SansSerif
        AppFontDesign.SERIF -> FontFamily.Serif
        // ROUNDED resolves to the same generic family as the STANDARD fallback and ignores the
        // width.
        AppFontDesign.ROUNDED -> FontFamily.SansSerif
        AppFontDesign.MONOSPACED -> FontFamily.Monospace
    }

/** The `wdth` axis value for a width: null for STANDARD (no variation),
 * 62.5 for COMPRESSED, 82 for CONDENSED, 125 for EXPANDED. */
fun AppFontWidth.wdth(): Float? = when (this) {
    // Null means no width variation, which makes flexFamily return null.
    AppFontWidth.STANDARD -> null
    AppFontWidth.COMPRESSED -> 62.5f
    AppFontWidth.CONDENSED -> 82f
    AppFontWidth.EXPANDED -> 125f
}

/** The system Roboto Flex variable font. */
val ROBOTO_FLEX = File("/system/fonts/RobotoFlex-Regular.ttf")

/** Roboto Flex at this width's [wdth] value across four weights, or null
 * when the width is STANDARD or [file] can't be read — so
 * [AppFontDesign.STANDARD] falls back to `sans-serif`. */
fun AppFontWidth.flexFamily(file: File = ROBOTO_FLEX): FontFamily? {
    // The width is checked before the file, so STANDARD never touches the file system.
    val wdth = wdth() ?: return null
    // An unreadable file yields null here rather than a Font that fails later, letting the caller
    // fall back to sans-serif.
    if (!file.canRead()) return null
    // Each weight pins its own `wght` axis value, so Bold renders from the same variable file at
    // wght 700 rather than being synthesized.
    return FontFamily(
        listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold)
            .map { w ->
                Font(
                    file,
                    weight = w,
                    variationSettings =
                        FontVariation.Settings(
                            FontVariation.weight(w.weight),
                            FontVariation.width(wdth),
                        ),
                )
            },
    )
}

/** The type size → a multiplier on every Material text style, relative to
 * a 17pt base: XSMALL 14/17, SMALL 15/17, MEDIUM 16/17, SYSTEM 1.0,
 * XLARGE 19/17. */
fun AppFontSize.scale(): Float =
    when (this) {
        // For example, at XSMALL bodyLarge becomes 17 × 14/17 = 14sp, with line height 22 × 14/17
        // ≈ 18.1sp.
        AppFontSize.XSMALL -> 14f / 17f
        AppFontSize.SMALL -> 15f / 17f
        AppFontSize.MEDIUM -> 16f / 17f
        AppFontSize.SYSTEM -> 1f
        AppFontSize.XLARGE -> 19f / 17f
    }

/**
 * Galdator theme root. Everything tints with [tint], uses the font family of
 * [fontDesign] at [fontWidth], and is scaled by [fontSize]. The defaults are
 * ORANGE, STANDARD, SYSTEM and STANDARD; [dark] defaults to true.
 */
@Composable
fun GaldatorTheme(
    tint: AppTintColor = AppTintColor.ORANGE,
    fontDesign: AppFontDesign = AppFontDesign.STANDARD,
    fontSize: AppFontSize = AppFontSize.SYSTEM,
    fontWidth: AppFontWidth = AppFontWidth.STANDARD,
    dark: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The palette is rebuilt on every recomposition of the theme. Only the font family is
    // remembered.
    val palette = if (dark) GaldatorPalette.dark(tint) else GaldatorPalette.light(tint)
    CompositionLocalProvider(
        LocalGaldatorPalette provides palette,
        // Content follows the theme foreground by default.
        LocalContentColor provides palette.label,
    ) {
        // The family is remembered by design and width, so the file check and Font list are
        // rebuilt only when those change. The scale is applied fresh each time.
        MaterialTheme(
            colorScheme = scheme(palette),
            shapes = GaldatorShapes,
            typography = galdatorTypography(remember(fontDesign, fontWidth) { fontDesign.family(fontWidth) }, fontSize.scale()),
        ) {
            // LocalContentColor is provided again inside MaterialTheme, so content reads the
            // palette label whatever the theme sets above it.
            val scheme = palette
            // Raise the content-color baseline so Text/Icon pick it up.
            androidx.compose.runtime.CompositionLocalProvider(
                LocalContentColor provides scheme.label,
                content = content,
            )
        }
    }
}

/**
 * The sheet band: the grouped page color lifted halfway toward the grouped
 * card color.
 */
fun sheetBand(p: GaldatorPalette): Color =
    lerp(p.groupedBackground, p.groupedCard, 0.5f)

/**
 * Elevated palette: on dark, the background steps are lifted so presented
 * surfaces stand out against the page beneath them. Light passes through
 * unchanged.
 */
fun GaldatorPalette.elevated(): GaldatorPalette =
    if (dark) {
        // The grouped steps reuse the first two background steps, so sheetBand on an elevated dark
        // palette lands halfway between 1C1C1E and 2C2C2E.
        copy(
            background = Color(0xFF1C1C1E),
            secondaryBackground = Color(0xFF2C2C2E),
            tertiaryBackground = Color(0xFF3A3A3C),
            groupedBackground = Color(0xFF1C1C1E),
            groupedCard = Color(0xFF2C2C2E),
        )
    } else {
        // Light returns the same instance, not a copy.
        this
    }
