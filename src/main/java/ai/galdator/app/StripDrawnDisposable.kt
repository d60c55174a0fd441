/*
 * Resets ComposerTrace.stripDrawn to zero when the owning effect is disposed.
 */
package ai.galdator.app

import androidx.compose.runtime.DisposableEffectResult

internal class StripDrawnDisposable : DisposableEffectResult {
  override fun dispose() {
    ComposerTrace.stripDrawn = 0
  }
}
