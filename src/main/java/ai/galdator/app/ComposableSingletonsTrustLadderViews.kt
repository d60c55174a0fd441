package ai.galdator.app

import androidx.compose.runtime.Composable

/**
 * Composable lambdas hoisted out of the trust ladder views so the same
 * instances are reused on every recomposition.
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsTrustLadderViews {
  /**
   * Box glyph in the secondary label color.
   */
  internal val secondaryBoxGlyphLambda: @Composable () -> Unit = {
    BoxGlyph(color = GaldatorColors.secondaryLabel)
  }

  /**
   * Same glyph and color as secondaryBoxGlyphLambda, held as a separate instance.
   */
  internal val boxGlyphLambda: @Composable () -> Unit = { BoxGlyph(color = GaldatorColors.secondaryLabel) }
}
