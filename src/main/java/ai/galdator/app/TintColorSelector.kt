/*
 * Maps an app tint setting to a Compose color, passing the current palette's dark flag.
 */
package ai.galdator.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object TintColorSelector {
  @Composable operator fun invoke(tint: AppTintColor): Color =
    GaldatorPalette.tintColor(tint, GaldatorColors.palette.dark)
}
