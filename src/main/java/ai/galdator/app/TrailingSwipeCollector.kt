/*
 * Watches swipe slots and, on reaching FULL, runs the current action and then animates back to
 * CLOSED.
 */
package ai.galdator.app

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class TrailingSwipeCollector<T>(
  private val state: AnchoredDraggableState<SwipeSlot>,
  private val act: State<() -> Unit>,
) : FlowCollector<SwipeSlot> {
  override suspend fun emit(value: SwipeSlot) {
    if (value == SwipeSlot.FULL) {
      // The action runs before the close animation starts.
      act.value()
      // animateTo suspends, so the next slot is not handled until closing finishes.
      state.animateTo(SwipeSlot.CLOSED)
    }
  }
}
