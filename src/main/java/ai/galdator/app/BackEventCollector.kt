/*
 * Copies each back-gesture event into two mutable states: the gesture's progress, and whether the
 * swipe started from the right edge.
 */
package ai.galdator.app

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class BackEventCollector(
    private val backProgress: MutableState<Float>,
    private val backFromRight: MutableState<Boolean>,
) : FlowCollector<BackEventCompat> {

    override suspend fun emit(value: BackEventCompat) {
        backProgress.value = value.progress
        backFromRight.value = value.swipeEdge == BackEventCompat.EDGE_RIGHT
    }
}
