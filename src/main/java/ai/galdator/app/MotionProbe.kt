package ai.galdator.app

import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Motion-token probe: composables publish the resolved alpha their *animating elements*
 * actually carry, so instrumented tests assert **our tokens were applied** (fade windows,
 * thumb spring, seek follow) — never Material's internal timings.
 */
val MotionAlpha = SemanticsPropertyKey<Float>("MotionAlpha")

/**
 * Delegates to MotionAlpha. Assigning motionAlpha in a semantics block stores the value that tests
 * read under that key.
 */
var SemanticsPropertyReceiver.motionAlpha by MotionAlpha
