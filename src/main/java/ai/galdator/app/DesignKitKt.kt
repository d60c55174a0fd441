/*
 * Animates a swipe's anchored drag state back to its closed slot, suspending while the animation
 * runs.
 */
package ai.galdator.app

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

private suspend fun closeSwipe(state: AnchoredDraggableState<SwipeSlot>) = state.animateTo(SwipeSlot.CLOSED)
