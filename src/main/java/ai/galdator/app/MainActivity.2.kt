package ai.galdator.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

const val SHORT_PHONE_DP = 640

/** Snap fractions for the sheet showing [top].
 * Where and ReasoningLevels collapse to a single stop at a font scale of 1.5 or more, or when
 * [screenHeightDp] is at most [SHORT_PHONE_DP]. */
fun sheetTops(top: Route, whereFirstRun: Boolean, fontScale: Float, screenHeightDp: Int = Int.MAX_VALUE): List<Float> =
  when {
    // Trust keeps one stop whatever the font scale or screen height.
    top is Route.Trust -> listOf(0.083f)
    (top is Route.Where || top is Route.ReasoningLevels) &&
      (fontScale >= 1.5f || screenHeightDp <= SHORT_PHONE_DP) -> listOf(0.083f)
    // This must stay before the general Where branch, or a first run would get 0.34.
    top is Route.Where && whereFirstRun -> listOf(0.327f, 0.083f)
    top is Route.Where || top is Route.ReasoningLevels -> listOf(0.34f, 0.083f)
    else -> listOf(0.475f, 0.083f)
  }

// Depth of a route for page transitions; no route and chat are the floor at 0.
fun routeLevel(r: Route?): Int =
  when (r) {
    null, is Route.Chat -> 0
    Route.Threads, Route.Where, Route.Settings, Route.Trust -> 1
    is Route.PlacesManage, Route.NearImport -> 3
    Route.CloudKeyPicker -> 4
    else -> 2
  }

// Walks up parentOf to the first route at level 1 or below; gives up after a fixed number of steps
// in case the parent chain ever loops.
private fun pageSwapRoot(parentOf: (Route) -> Route?, route: Route): Route? {
  var r = route
  repeat(8) {
    if (routeLevel(r) <= 1) return r
    r = parentOf(r) ?: return null
  }
  return null
}

// SWAP between routes under different roots; within one root, PUSH when going deeper, POP otherwise.
fun pageSwap(from: Route, to: Route, parentOf: (Route) -> Route?): PageSwap {
  // Two routes that both fail to find a root each give null, so they count as the same root and
  // never SWAP.
  if (pageSwapRoot(parentOf, from) != pageSwapRoot(parentOf, to)) return PageSwap.SWAP
  // Equal levels give POP, not PUSH.
  return if (routeLevel(to) > routeLevel(from)) PageSwap.PUSH else PageSwap.POP
}

internal var foreground = false

/** With a [fraction], the content gets a fixed height taken from the window height; without one,
 * it covers the window from where this sheet's top is laid out down to the bottom. */
@Composable
private fun SheetContent(bottomInset: Dp, fraction: Float? = null, content: @Composable () -> Unit) {
  val density = LocalDensity.current
  val windowInfo = LocalWindowInfo.current
  // top of the sheet in window coordinates, reported by the full-size Box below
  var sheetTopY by remember { mutableFloatStateOf(0f) }
  // Before the first layout pass sheetTopY is still 0, so the content covers the whole window
  // height until the reported top shrinks it. For example, a 2400 px window with the top at 600 px
  // gives 1800 px, and a top below the window clamps to 0.
  val covered = with(density) { (windowInfo.containerSize.height.toFloat() - sheetTopY).coerceAtLeast(0f).toDp() }
  if (fraction != null) {
    // Height is window height × 0.88 × fraction, minus the bottom inset and 28 dp. For example,
    // 2000 px × 0.88 × 0.475 gives 836 px before those subtractions.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .height(with(density) { (windowInfo.containerSize.height.toFloat() * 0.88f * fraction).toDp() } - bottomInset - 28.dp)
        .padding(bottom = bottomInset)
        .consumeWindowInsets(WindowInsets.statusBars),
      contentAlignment = Alignment.TopStart,
    ) { content() }
  } else {
    Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { sheetTopY = it.boundsInWindow().top }, contentAlignment = Alignment.TopStart) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(covered)
          .padding(bottom = bottomInset)
          .consumeWindowInsets(WindowInsets.statusBars),
        contentAlignment = Alignment.TopStart
      ) { content() }
    }
  }
}
