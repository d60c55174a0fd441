package ai.galdator.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Suspending block that runs [lockBreath] on [pulse]; it never returns normally. */
private fun lockBreathLoop(pulse: Animatable<Float, AnimationVector1D>): suspend () -> Nothing = {
    lockBreath(pulse)
}
