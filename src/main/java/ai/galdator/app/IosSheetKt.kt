/*
 * Draws a bottom sheet that slides up from below the container over a dimming scrim and rests at
 * detents given as fractions of the container height. The sheet's top offset lives in sheet.y,
 * which is written by drags, by nested scrolls from the content and by spring animations; a drag
 * cancels the running animation job, and released drags and flings go through settle, which picks
 * a detent or the hidden position. Reaching the hidden position through a drag, a fling or a scrim
 * tap calls onDismiss, while a hide caused by visible turning false only stops rendering. Content
 * can read the navigation bar height through LocalSheetBottomInset, and callers can follow how far
 * the sheet has risen through lift.
 */
package ai.galdator.app

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Used only to cap the launch velocity: sqrt(400) is 20, so the start speed is at most 20 times
 * the remaining distance in pixels.
 */
private const val SHEET_STIFFNESS = 400f

/**
 * Stays 0.dp outside a sheet; inside one it holds the raw navigation bar height.
 */
val LocalSheetBottomInset = compositionLocalOf { 0.dp }

/**
 * Place this last in the sheet's scrolling content so the final item can scroll clear of the
 * navigation bar.
 */
@Composable fun SheetScrollEnd(extra: Dp = 0.dp) {
    Spacer(Modifier.height(LocalSheetBottomInset.current + extra))
}

// How far the sheet's top has risen from the front detent (0) toward 8.3% of the screen (1).
fun sheetLift(top: Float, tops: List<Float>): Float {
    // tops is used as given, not sorted, and must not be empty. Its first entry is capped at .475,
    // and .475 is also used when that entry is .083 or less. Example: tops.first() = .6 gives
    // front .475, and top .279 gives (.475 - .279) / .392 = 0.5.
    val front = tops.first().coerceAtMost(.475f).takeIf { it > .083f } ?: .475f
    return ((front - top) / (front - .083f)).coerceIn(0f, 1f)
}

@Composable fun IosSheet(
    visible: Boolean,
    tops: List<Float>,
    onDismiss: () -> Unit,
    grabber: Boolean,
    scrimAlpha: Float = .45f,
    containerColor: Color,
    lift: MutableFloatState? = null,
    back: () -> Float = { 0f },
    traceLabel: String = "sheet",
    content: @Composable () -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    val density = LocalDensity.current
    // hiddenPx is both the container height and the y offset at which the sheet is fully below
    // view.
    val hiddenPx = with(density) { maxHeight.toPx() }
    val gap = with(density) { 8.dp.toPx() }
    // Sorting makes detents.first() the most open position (smallest y) and detents.last() the
    // lowest resting position, which is where opening ends.
    val detents = tops.sorted().map { it * hiddenPx }
    val scope = rememberCoroutineScope()
    val wanted = visible
    // Keeps the sheet composed while it animates out after visible has turned false.
    var rendered by remember { mutableStateOf(false) }
    val slide = Motion.spatial<Float>()
    val sheet = remember { SheetMotion(hiddenPx) }

    // Any running animation is cancelled first, so only one job drives sheet.y at a time.
    fun animateTo(target: Float, velocityArg: Float = 0f, then: () -> Unit = {}) {
        sheet.job?.cancel()
        // Heading toward the target, the start velocity is capped at sqrt(stiffness) times the distance.
        val maxSpeed = sqrt(SHEET_STIFFNESS) * Math.abs(target - sheet.y)
        // The cap only applies when the velocity points toward the target; velocity pointing away
        // passes through unchanged. Example: y 700, target 800 gives maxSpeed 2000, so 5000
        // becomes 2000.
        val velocity = if ((target - sheet.y) * velocityArg > 0f) velocityArg.coerceIn(-maxSpeed, maxSpeed) else velocityArg
        val trace = traceLabel + when {
            target >= hiddenPx -> ":close"
            sheet.y >= hiddenPx -> ":open"
            else -> ":detent"
        }
        sheet.job = scope.launch {
            val tid = NavTrace.begin(trace)
            // Each frame is clamped between the most open detent and hiddenPx, so a springy
            // overshoot never moves past either end.
            try { animate(sheet.y, target, velocity, slide) { v, _ -> sheet.y = v.coerceIn(detents.first(), hiddenPx) } }
            finally { NavTrace.end(trace, tid) }
            // A cancelled animation throws out of animate, so then() runs only after the animation
            // completes; an interrupted close never dismisses.
            then()
        }
    }

    // onDismiss fires only when the chosen target is the hidden position and that animation
    // finishes.
    fun settle(velocity: Float) {
        val target = nearest(detents, hiddenPx, sheet.y, velocity)
        animateTo(target, velocity) { if (target >= hiddenPx) { rendered = false; onDismiss() } }
    }

    // Cancelling first lets the finger take over from a running animation at once.
    fun dragBy(delta: Float) {
        sheet.job?.cancel()
        sheet.y = (sheet.y + delta).coerceIn(detents.first(), hiddenPx)
    }

    // Opening always starts toward the lowest detent. Hiding is skipped when nothing was rendered,
    // and it does not call onDismiss because the caller already hid the sheet.
    LaunchedEffect(wanted) {
        if (wanted) { rendered = true; animateTo(detents.last()) }
        else if (rendered) animateTo(hiddenPx) { rendered = false }
    }

    // While hiding, the last back-gesture progress is kept so the shrink doesn't snap back.
    val backNow = back()
    val knob = remember { mutableFloatStateOf(0f) }
    if (wanted) {
        SideEffect { knob.floatValue = backNow }
    }
    // Once visible is false, knob stays frozen at the last progress recorded while the sheet was
    // shown.
    val lifted = if (visible) backNow else knob.floatValue

    // Reports the sheet's current lift to the caller.
    if (lift != null) LaunchedEffect(tops, hiddenPx) {
        // Restarts when tops or the height changes, so each reported value uses the current
        // detents and size.
        snapshotFlow { sheet.y }.collect { lift.floatValue = sheetLift(it / hiddenPx, tops) }
    }

    // Returns only after the effects above are set up, so a sheet that is fully hidden draws
    // nothing.
    if (!rendered && !visible) return@BoxWithConstraints

    // Goes from 0 at hidden to 1 at the lowest detent and stays at 1 above it. Example: hiddenPx
    // 2000, lowest detent 1000, y 1500 gives 0.5, so the default scrim alpha is .225.
    val opened = ((hiddenPx - sheet.y) / (hiddenPx - detents.last())).coerceIn(0f, 1f)
    val scrim = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = scrimAlpha * opened))
        .then(
            remember { MutableInteractionSource() }.let { source ->
                Modifier
                    .clickable(interactionSource = source, indication = null) {
                        // A scrim tap closes the sheet and dismisses it only if the close
                        // animation completes.
                        animateTo(hiddenPx) { rendered = false; onDismiss() }
                    }
                    .testTag("sheet.scrim")
                    .semantics { contentDescription = "dismiss"; motionAlpha = scrimAlpha * opened }
            },
        )
    Box(scrim)

    val sheetState = rememberDraggableState { delta ->
        dragBy(delta)
    }
    // The nested scroll connection is remembered once, so it reads visible through this updated
    // state instead of a stale capture.
    val visibleNow by rememberUpdatedState(visible)

    val nested = remember { object : NestedScrollConnection {
        var sheetTookScroll = false

        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            if (source != NestedScrollSource.UserInput || !visibleNow) return Offset.Zero
            val dy = available.y
            // Scrolling up while the sheet isn't fully open: the sheet takes the scroll first.
            if (dy < 0 && sheet.y > detents.first()) {
                // Both values are negative, so max takes the smaller move. Example: y 500, top
                // detent 300: dy -50 takes -50, and dy -300 takes -200, leaving -100 for the
                // content.
                val take = max(dy, detents.first() - sheet.y)
                dragBy(take)
                sheetTookScroll = true
                return Offset(0f, take)
            }
            return Offset.Zero
        }

        // Downward scroll the content left over drags the sheet down.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            if (source != NestedScrollSource.UserInput || !visibleNow) return Offset.Zero
            val dy = available.y
            // The whole leftover is reported as consumed even when dragBy's clamp stops the sheet
            // at hiddenPx.
            if (dy > 0f) {
                dragBy(dy)
                sheetTookScroll = true
                return Offset(0f, dy)
            }
            return Offset.Zero
        }

        override suspend fun onPreFling(available: Velocity): Velocity {
            if (!visibleNow) return Velocity.Zero
            // Within one pixel counts as resting on a detent.
            val sitting = detents.any { abs(it - sheet.y) < 1f }
            val justScrolled = sheetTookScroll.also { sheetTookScroll = false }
            // A sheet resting on a detent that the scroll didn't move leaves the fling to the content.
            if (!justScrolled && sitting) return Velocity.Zero
            // Consuming the whole velocity keeps the content from flinging while the sheet
            // settles.
            settle(available.y)
            return available
        }

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            // Only leftover downward velocity is used, such as a content fling that hit its top,
            // and only when no animation is already running.
            if (!visibleNow || available.y <= 0f || sheet.job?.isActive == true) return Velocity.Zero
            settle(available.y)
            return available
        }
    } }

    val sheetY = sheet.y
    // The bottom stays 8dp above the container's bottom edge, and at the hidden position the
    // height clamps to zero.
    val sheetHeight = with(density) { (hiddenPx - sheetY - gap).coerceAtLeast(0f).toDp() }
    val width = Modifier
      .fillMaxWidth()
      .align(Alignment.TopCenter)
    Box(width
        .offset { IntOffset(0, sheetY.roundToInt()) }
        .graphicsLayer {
            // Back gesture: shrink toward the bottom edge.
            if (lifted > 0f) {
                val frac = lifted
                // At full progress the width shrinks by SHEET_BACK_SHRINK_X in total. Example: if
                // that is 40px on a 1000px sheet, progress 0.5 gives scaleX 0.98.
                scaleX = 1f - SHEET_BACK_SHRINK_X.toPx() / size.width * frac
                scaleY = 1f - SHEET_BACK_SHRINK_Y.toPx() / size.height * frac
                transformOrigin = TransformOrigin(.5f, 1f)
            }
        }
        .testTag("sheet")
        .padding(horizontal = 8.dp)
        .height(sheetHeight)
        .clip(RoundedCornerShape(44.dp))
        .background(containerColor)
        .draggable(sheetState, Orientation.Vertical, enabled = visible, onDragStopped = { velocity ->
            settle(velocity)
        })
        .nestedScroll(nested)
        .consumeWindowInsets(WindowInsets.statusBars)
        .consumeWindowInsets(WindowInsets.navigationBars)
    ) {
        Box(Modifier.fillMaxSize()) {
            // Lets SheetScrollEnd pad scrolling content past the navigation bar.
            val occluded = with(density) {
                // This reads the raw navigation bar inset, which the consumeWindowInsets calls
                // above do not reduce.
                WindowInsets.navigationBars.getBottom(this).toDp()
            }
            CompositionLocalProvider(LocalSheetBottomInset provides occluded) {
                Box(Modifier
                    .fillMaxSize()
                    .padding(top = 16.dp)
                ) { content() }
            }
            // Drawn after the content so it sits on top, inside the 16dp top padding left above
            // the content.
            if (grabber) Box(Modifier
                .align(Alignment.TopCenter)
                .padding(top = 6.dp)
                .height(5.dp)
                .fillMaxWidth(0.1f)
                .clip(RoundedCornerShape(3.dp))
                .background(GaldatorColors.tertiaryLabel.copy(alpha = .5f)))
        }
    }
}

/**
 * The hidden position is appended as the last stop, so a fast downward fling from the lowest
 * detent closes the sheet.
 */
private fun nearest(detents: List<Float>, hiddenPx: Float, from: Float, velocity: Float): Float {
    val many = detents + hiddenPx
    val closest = many.minByOrNull { Math.abs(it - from) } ?: hiddenPx
    // Above 1600 px/s the result moves one stop past the closest one, in the fling's direction. It
    // steps from the closest stop, not from the current position. Example: stops 300, 1000, 2000
    // and y 900 give 2000 at +2000 velocity, 300 at -2000, and 1000 at 500.
    if (Math.abs(velocity) > 1600f) {
        val next = many.indexOf(closest)
        return if (velocity > 0) many.getOrElse(next + 1) { hiddenPx } // hiddenPx never leaves the detent list
        else many.getOrElse(next - 1) { many.first() }
    }
    return closest
}
