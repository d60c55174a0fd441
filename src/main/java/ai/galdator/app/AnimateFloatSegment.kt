/*
 * Returns the transition's current segment on each call, so callers read it lazily instead of
 * holding one captured value.
 */
package ai.galdator.app

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.Transition

internal class AnimateFloatSegment(
  private val transition: Transition<EnterExitState>,
) : () -> Transition.Segment<EnterExitState> {
  override fun invoke(): Transition.Segment<EnterExitState> = transition.segment
}
