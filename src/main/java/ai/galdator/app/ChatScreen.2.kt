package ai.galdator.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Ground left below the button rows, under the title. */
val TITLE_GROUND_BELOW_BUTTONS: Dp = 8.dp

/** The fade that marries the composer to the transcript. */
@Composable
private fun BottomEdge(insetPx: Int, modifier: Modifier) {
    val page = MaterialTheme.colorScheme.background
    val density = LocalDensity.current
    // Reaches from the composer's block top up through the fade zone.
    val targetHeight = with(density) { insetPx.toDp() } - ComposerEdge.BLOCK_TOP + ComposerEdge.FADE
    if (targetHeight <= ComposerEdge.FADE) return   // nothing to paint

    Canvas(modifier.height(targetHeight)) {
        // Fraction of the drawn rect taken by the fade; the rest is plain page colour.
        val topOfDrawn = ComposerEdge.FADE.toPx() / size.height
        drawRect(
            Brush.verticalGradient(
                0f to page.copy(alpha = 0f),
                topOfDrawn to page,
                1f to page,
            ),
        )
    }
}

/**
 * The height the transcript has to reserve so the latest question can sit at the top of the
 * transcript area while its answer is below it. It is zero once the last message is the user's,
 * and keeps the previous value while streaming if the question is scrolled out of view.
 */
private fun transcriptReserve(
    layout: LazyListLayoutInfo,
    messages: List<ChatMessage>,
    streaming: Boolean,
    previous: Int,
): Int {
    // An empty transcript keeps the previous reserve.
    if (messages.isEmpty()) return previous
    if (messages.last().role == "user") return 0
    val userIndex = messages.indexOfLast { it.role == "user" }
    // If the question is out of view, streaming keeps the old reserve so it does not collapse
    // mid-answer; otherwise the reserve drops to 0.
    val anchor = layout.visibleItemsInfo.find { it.index == userIndex } ?: return if (streaming) previous else 0
    val lastIndex = layout.totalItemsCount - 1
    // Lowest visible item between the question and the last list item.
    val lowest = layout.visibleItemsInfo
        .filter { it.index > userIndex && it.index < lastIndex }
        .maxByOrNull { it.index }
    return TranscriptAnchorGeometry(
        anchor.size,
        layout.viewportEndOffset - layout.viewportStartOffset,
        layout.beforeContentPadding,
        layout.afterContentPadding,
        TranscriptInk.below(
            (anchor.offset + anchor.size).toDouble(),
            lowest?.let { (it.offset + it.size).toDouble() },
            lowest != null && lowest.index < lastIndex - 1,
        ),
    ).placeholder.toInt()
}

/** Breathing: eases the pulse between dim and full, forever. */
suspend fun lockBreath(pulse: Animatable<Float, AnimationVector1D>) {
    // First eases from wherever the pulse starts down to dim. The loop never returns; it ends only
    // when the coroutine is cancelled.
    pulse.animateTo(0.45f, Motion.breathHalf())
    while (true) {
        pulse.animateTo(1f, Motion.breathHalf())
        pulse.animateTo(0.45f, Motion.breathHalf())
    }
}
