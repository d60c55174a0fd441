package ai.galdator.app

import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior

/**
 * Fling behavior that, after a swipe is released, settles to the **nearest slot anchor** rather than coasting across pages. It animates
 * the scroll delta to that anchor and returns remaining velocity 0. If the offset is not yet known or there is no anchor, the initial
 * velocity is returned untouched.
 */
internal class NearestAnchorFling(
    private val state: AnchoredDraggableState<SwipeSlot>,
) : TargetedFlingBehavior {
    /**
     * Swipe velocity is dropped; the settle always starts from rest and lands on the closest
     * anchor, never a farther one.
     */
    override suspend fun ScrollScope.performFling(initialVelocity: Float, onRemainingDistanceUpdated: (Float) -> Unit): Float {
        val startOffset = state.offset
        // A NaN offset means the anchors have not been laid out yet, so there is nothing to settle
        // to.
        if (startOffset.isNaN()) return initialVelocity
        val target = state.anchors.closestAnchor(startOffset) ?: return initialVelocity
        val targetOffset = state.anchors.positionOf(target)
        var lastValue = startOffset
        // Each frame scrolls only the step since the previous frame, so the total scrolled equals
        // targetOffset - startOffset.
        animate(initialValue = startOffset, targetValue = targetOffset, initialVelocity = 0f, animationSpec = Motion.settle()) { value, _ ->
            scrollBy(value - lastValue)
            lastValue = value
        }
        return 0f // whole remaining velocity was consumed by snapping to the anchor
    }
}
