/*
 * Each scroll emission advances a running content position by following one tracked row's offset.
 * The collector then reports that position in dp to the follow controller, together with the
 * distance past the list's end and whether a finger or fling is driving. The Ref boxes carry
 * tracking and driving state between emissions, so emissions must arrive in frame order. With
 * tracing on, it also logs the viewport geometry.
 */
package ai.galdator.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.FlowCollector

internal class TranscriptScrollCollector(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val y: kotlin.jvm.internal.Ref.DoubleRef,
    private val trackBase: kotlin.jvm.internal.Ref.DoubleRef,
    private val density: androidx.compose.ui.unit.Density,
    private val wasDriving: kotlin.jvm.internal.Ref.BooleanRef,
    private val follow: TranscriptFollow,
    private val state: State<ChatUiState>,
    private val trackIndex: kotlin.jvm.internal.Ref.IntRef,
    private val deceleratingDelegate: MutableState<Boolean>,
    private val fingerDownDelegate: MutableState<Boolean>,
    private val placeholderPxDelegate: MutableState<Int>,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(triple: Triple<Int, Int, Boolean>) {
        // Only the scroll-in-progress flag is used; the two ints are ignored.
        @Suppress("UNUSED_VARIABLE") val (_, _, inProgress) = triple
        val layout = listState.layoutInfo
        val visible = layout.visibleItemsInfo

        // Integrate the per-frame delta of the tracked row; when it is no longer visible,
        // re-track on the centre visible row instead.
        val tracked = visible.find { it.index == trackIndex.element }
        if (tracked != null) {
            // y grows as the row moves up: base 500 with offset 200 gives 300, and offset 150 on
            // the next frame gives 350.
            y.element = trackBase.element - tracked.offset
        } else {
            visible.getOrNull(visible.size / 2)?.let {
                trackIndex.element = it.index
                // The base is chosen so y stays continuous: with y 350 and a new row offset of 40,
                // the base becomes 390, and 390 - 40 is still 350.
                trackBase.element = y.element + it.offset
            }
        }

        // Distance past the producing end in dp; MAX_VALUE while the last item isn't laid out.
        val lastVisibleItem = visible.lastOrNull()
        // A last row ending at 1100 px, with no padding and a viewport end of 1000 at density 2,
        // gives 50 dp; a row ending inside the viewport clamps to 0.
        val pastEnd = if (lastVisibleItem != null && lastVisibleItem.index == layout.totalItemsCount - 1) {
            ((lastVisibleItem.offset + lastVisibleItem.size + layout.afterContentPadding - layout.viewportEndOffset) / density.density).toDouble().coerceAtLeast(0.0)
        } else {
            Double.MAX_VALUE
        }
        // Once scrolling has stopped, the fling is over.
        if (!inProgress) {
            var decelerating by deceleratingDelegate
            decelerating = false
        }
        // A fling still counts as driving until the scroll stops.
        val gesture = fingerDownDelegate.value || deceleratingDelegate.value
        val offset = y.element / density.density
        // The begin edge is reported before this frame's scroll and the end edge after it, so the
        // controller sees the gesture open and close around the frames it covers.
        if (gesture && !wasDriving.element) follow.onDragBegan(offset)
        follow.onScrolled(offset, pastEnd, gesture)
        if (!gesture && wasDriving.element) follow.onDragEnded()
        wasDriving.element = gesture
        if (ScrollTraceEnabled.value) {
            var pvSize = 0
            for (_v in visible) { pvSize = pvSize + 1 }
            val viewportDp = (layout.viewportEndOffset - layout.viewportStartOffset).toDouble() / density.density
            var lastOrNull: androidx.compose.foundation.lazy.LazyListItemInfo? = null
            for (_v in visible) { if (_v.index == layout.totalItemsCount - 1) { lastOrNull = _v; break } }
            val producingEnd = lastOrNull
            // This is the content end in dp measured from the current offset: offset 300 with the
            // last row ending at 1200 px at density 2 gives 900.
            val endForward = when {
                producingEnd != null -> offset + (producingEnd.offset + producingEnd.size + layout.afterContentPadding) / density.density
                else -> {
                    // producing end not laid out: measure from the row before it when no placeholder is reserved
                    var rowBeforeEnd: androidx.compose.foundation.lazy.LazyListItemInfo? = null
                    for (_v in visible) { if (_v.index == layout.totalItemsCount - 2) { rowBeforeEnd = _v; break } }
                    val reply = rowBeforeEnd
                    if (reply != null && placeholderPxDelegate.value == 0) offset + (reply.offset + reply.size + layout.afterContentPadding) / density.density
                    else offset + viewportDp
                }
            }
            TranscriptTrace.geometry(offset, endForward, viewportDp, pvSize, state.value.isStreaming, follow.interrupted, fingerDownDelegate.value, follow.intent() is TranscriptViewport.PinToEnd)
        }
    }
}
