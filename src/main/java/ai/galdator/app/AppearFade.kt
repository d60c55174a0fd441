package ai.galdator.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics

/**
 * An overlay that stays composed while it fades out — so closing eases out
 * rather than snapping. Holds the last non-null [value] for the duration of the
 * fade-out, so callers can pass a nullable state and hide it in one step. Pass
 * [scaleFrom] to also let a panel grow/shrink as it appears.
 */
@Composable
fun <T : Any> AppearFade(
    value: T?,
    tag: String,
    modifier: Modifier = Modifier,
    appearOnFirst: Boolean = false,
    scaleFrom: Float = 1f,
    content: @Composable (T) -> Unit,
) {
    val held = remember { mutableStateOf(value) }
    // Null never overwrites held, so the last item stays visible while fading out.
    if (value != null) held.value = value
    // Start fully present (no animation on first composition) unless asked to
    // appear.
    val presence = remember { Animatable(if (value != null && !appearOnFirst) 1f else 0f) }
    // Keyed on nullness only, so swapping one non-null value for another does not restart the
    // fade.
    LaunchedEffect(value != null) {
        presence.animateTo(
            if (value != null) 1f else 0f,
            if (value != null) Motion.fadeIn() else Motion.fadeOut(),
        )
    }
    val item = held.value
    // Leaves composition once value is null and presence has reached 0.
    if (item != null && (value != null || presence.value > 0f)) {
        Box(
            modifier
                .graphicsLayer {
                    alpha = presence.value
                    // Interpolates from scaleFrom to 1; scaleFrom 0.9 at presence 0.5 gives 0.95.
                    val s = scaleFrom + (1f - scaleFrom) * presence.value
                    scaleX = s
                    scaleY = s
                }
                .testTag(tag)
                .semantics { motionAlpha = presence.value },
        ) { content(item) }
    }
}
