package ai.galdator.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.rememberTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * The preview kind for a back step, given the current [route], the sheet stack (bottom [sheetA],
 * top [sheetB]), and the page parent chain [parentOf].
 */
fun backPreview(
    route: Route?,
    sheetA: Route?,
    sheetB: Route?,
    parentOf: (Route) -> Route?,
): BackPreview =
    when {
        route == null -> BackPreview.NONE
        route is Route.Chat -> BackPreview.CHAT
        // Order matters: a top sheet previews as a child before sheetA is checked.
        sheetB != null -> BackPreview.CHILD
        sheetA == null -> BackPreview.NONE
        // Only a pop onto a parent page of level 1 or deeper previews as a page hop.
        parentOf(route).let { parent ->
            parent == null ||
                routeLevel(parent) < 1 ||
                pageSwap(route, parent, parentOf) != PageSwap.POP
        } -> BackPreview.SHEET
        else -> BackPreview.PAGE
    }

const val CHAT_BACK_SCALE = 0.95f

/** How far the sheet shrinks during a predictive back. */
val SHEET_BACK_SHRINK_X = 48.dp
val SHEET_BACK_SHRINK_Y = 24.dp
val SHARED_AXIS_SHIFT = 30.dp

/**
 * The sheet's page host. A [page] change slides along the horizontal axis on [Motion.axisSlide];
 * while [seeking], the transition is seeked from [page] toward its parent by [progress] on the
 * [Motion.backSeek] spring. When seeking stops before reaching the parent, the seek is animated
 * back to the start with [Motion.spatial] and then snapped to [page].
 */
@Composable
fun SheetPages(
    page: Route,
    parentOf: (Route) -> Route?,
    seeking: Boolean,
    progress: Float,
    fromRightEdge: Boolean = false,
    content: @Composable (Route) -> Unit,
) {
    val transitionState = remember { SeekableTransitionState(page) }
    LaunchedEffect(page) { transitionState.animateTo(page) }
    val seekTarget = parentOf(page)
    LaunchedEffect(seeking, progress, seekTarget) {
        if (seeking && seekTarget != null) {
            // Progress outside 0..1 is clamped, so an overshoot of 1.2 seeks fully to the parent
            // at 1.
            transitionState.seekTo(progress.coerceIn(0f, 1f), seekTarget)
        } else if (!seeking && transitionState.targetState != page) {
            // Captured before the ramp so every intermediate seek keeps the same target the back
            // gesture was heading toward.
            val from = transitionState.targetState
            // Ramp the seek from its current fraction back to 0, then settle on the page.
            animate(
                transitionState.fraction,
                0f,
                0f,
                Motion.spatial(),
            ) { value, _ -> launch { transitionState.seekTo(value, from) } }
            // Once the ramp reaches 0, snapping makes targetState equal page again, so this branch
            // does not rerun on the next key change.
            transitionState.snapTo(page)
        }
    }
    // Set as soon as a seek starts; cleared once the transition has fully settled afterwards.
    var interactive by remember { mutableStateOf(false) }
    // Set during composition so the transitionSpec of this same pass already picks the back
    // spring.
    if (seeking) interactive = true
    val transition = rememberTransition(transitionState, label = "sheetPage")
    // isRunning is a key so the check reruns when the transition stops; clearing before it settles
    // would switch a running pop to the axis slide.
    LaunchedEffect(interactive, transition.isRunning, seeking) {
        if (interactive && !seeking && !transition.isRunning &&
            transition.currentState == transition.targetState
        ) {
            interactive = false
        }
    }
    TraceWhile(
        "page:" + NavTrace.name(transition.targetState),
        transition.isRunning,
    )
    val density = LocalDensity.current
    // At a density of 2, the 30.dp shift becomes 60 px.
    val shiftPx = with(density) { SHARED_AXIS_SHIFT.roundToPx() }
    // The spec lambda reads the latest edge value instead of the one captured when it was created.
    val rightEdgeState = rememberUpdatedState(fromRightEdge)
    // One slide + fade shared-axis transition drives every sheet-page change, its direction taken
    // from the push/pop/swap the page host reports.
    transition.AnimatedContent(
        transitionSpec = {
            // An interactive back uses the scrubbed spring; otherwise an ordinary axis slide.
            val spec = if (interactive) Motion.backSeek<IntOffset>() else Motion.axisSlide<IntOffset>()
            // A pop seeked from the right edge slides forward instead of backward.
            val direction = when (pageSwap(initialState, targetState, parentOf)) {
                PageSwap.PUSH -> 1
                // Positive direction brings the new page in from the right and moves the old one
                // out to the left.
                PageSwap.POP -> if (interactive && rightEdgeState.value) 1 else -1
                PageSwap.SWAP -> 0
            }
            if (direction == 0) {
                // A swap has no slide or fade: the content changes at once.
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                (slideInHorizontally(spec) { direction * shiftPx } +
                    fadeIn(Motion.axisFadeIn())) togetherWith
                    (slideOutHorizontally(spec) { -direction * shiftPx } +
                        fadeOut(Motion.axisFadeOut()))
            }
        },
    ) { state -> content(state) }
}
