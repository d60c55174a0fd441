/*
 * Builds a coroutine block that animates the swipe state back to its CLOSED anchor when launched.
 */
package ai.galdator.app

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import kotlinx.coroutines.CoroutineScope

internal fun trailingSwipeClose(
  state: AnchoredDraggableState<SwipeSlot>,
): suspend CoroutineScope.() -> Unit = { state.animateTo(SwipeSlot.CLOSED) }
