/*
 * Returns the transition's current target state on every call.
 */
package ai.galdator.app

import androidx.compose.animation.core.Transition

internal class AnimateFloatTargetState(
  private val transition: Transition<*>,
) : () -> Any? {
  override fun invoke(): Any? = transition.targetState
}
