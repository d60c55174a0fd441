/*
 * Watches the list's interactions and sets the shared flag on each drag start; nothing here resets
 * it to false.
 */
package ai.galdator.app

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.lazy.LazyListState

internal suspend fun watchDrags(listState: LazyListState, dragged: kotlin.jvm.internal.Ref.BooleanRef) {
    listState.interactionSource.interactions.collect { if (it is DragInteraction.Start) dragged.element = true }
}
