/*
 * Drops the shown item's key from xed by assigning a new set, so observers see the change.
 */
package ai.galdator.app

import ai.galdator.app.imaging.ComposerThumbs
import androidx.compose.runtime.MutableState

internal fun removeShownKey(
  shown: ComposerThumbs.Shown,
  xed: MutableState<Set<Int>>,
) {
  xed.value = xed.value - shown.key
}
