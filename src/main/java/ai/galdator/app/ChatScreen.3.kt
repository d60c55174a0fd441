package ai.galdator.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A slow pulse on the lock while the background re-check is in flight. */
@Composable
fun VerifyingLock(verifying: Boolean) {
    val pulse = remember { Animatable(1f) }
    val brighten = animateFloatAsState(if (verifying) 1f else 0f, animationSpec = Motion.change(), label = "verifying")
    // Keyed on verifying, so each change cancels the running breath before the branch below
    // starts.
    LaunchedEffect(verifying) {
        // Arrive instantly when motion is off.
        val off =
            coroutineContext[MotionDurationScale]?.scaleFactor == 0f
        // Both cases settle the lock at full alpha; with a zero duration scale the animation ends
        // at once.
        if (!verifying || off) {
            pulse.animateTo(1f, Motion.change())
        } else {
            // Without an infinite-operation policy the breath runs directly.
            val policy = coroutineContext[InfiniteAnimationPolicy]
            // Otherwise the host's policy wraps the endless breath.
            if (policy == null) lockBreath(pulse)
            else policy.onInfiniteOperation { lockBreath(pulse) }
        }
    }
    val pulseAlpha = pulse.value
    // brighten runs from 0 to 1, so 0.5 tints halfway from label to secondaryLabel.
    val tint = lerp(GaldatorColors.label, GaldatorColors.secondaryLabel, brighten.value)
    Icon(
        Icons.Filled.Lock,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
            // Only this glyph's alpha moves.
            .graphicsLayer { alpha = pulseAlpha }
            // Tagged so the lock can be found on its own inside the title row.
            .testTag("title.lock")
            .semantics(mergeDescendants = false) {
                // Exposes the same alpha the layer draws through semantics.
                motionAlpha = pulseAlpha
            },
        tint = tint,
    )
}

// The chip shows the think-harder level over the where level, and nothing without a where level.
fun shownChipLevel(whereLevel: String?, thinkHarderLevel: String?): String? =
    if (whereLevel == null) null else if (thinkHarderLevel != null) thinkHarderLevel else whereLevel
