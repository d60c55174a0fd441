package ai.galdator.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas hoisted out of [SettingsScreen] so the same instances are
 * reused on every recomposition.
 */
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsSettingsScreen {
  /** Key glyph in the accent tint. */
  internal val keyGlyphLambda: @Composable () -> Unit = { KeyGlyph(tint = GaldatorColors.tint) }

  /** Button label "delete". */
  internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("delete") }

  /** Button label "keep". */
  internal val keepLabel: @Composable RowScope.() -> Unit = { Text("keep") }

  /** Button label "delete". */
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = { Text("delete") }

  /** Button label "keep". */
  internal val keepConfirmLabel: @Composable RowScope.() -> Unit = { Text("keep") }

  /** Alert text shown when a delete fails. */
  internal val couldNotDeleteText: @Composable () -> Unit = { Text("couldn't delete") }

  /** Button label "ok". */
  internal val okLabel: @Composable RowScope.() -> Unit = { Text("ok") }

  /** Trailing end-to-end encryption tag of a row. */
  internal val e2eeTagLambda: @Composable RowScope.() -> Unit = { E2EETag() }

  /** Download glyph in the accent tint. */
  internal val downloadGlyphLambda: @Composable () -> Unit =
    { DownloadGlyph(tint = GaldatorColors.tint) }
}
