/*
 * On each emission, ignores the emitted value and recomputes the transcript's reserved placeholder
 * height in pixels. The height comes from the current list layout, messages and streaming flag,
 * with the present height passed in, and the collector writes the state back only when the result
 * differs.
 */
package ai.galdator.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ReservePlaceholderCollector(
    private val listState: LazyListState,
    private val currentStateDelegate: State<ChatUiState>,
    private val placeholderPxDelegate: MutableState<Int>,
) : FlowCollector<Triple<List<Triple<Int, Int, Int>>, Int, Int>> {
    override suspend fun emit(triple: Triple<List<Triple<Int, Int, Int>>, Int, Int>) {
        val s = currentStateDelegate.value
        val target = transcriptReserve(listState.layoutInfo, s.messages, s.isStreaming, placeholderPxDelegate.value)
        if (target != placeholderPxDelegate.value) placeholderPxDelegate.value = target
    }
}
