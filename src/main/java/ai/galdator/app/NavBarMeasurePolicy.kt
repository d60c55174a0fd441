package ai.galdator.app

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

// Lays out a leading item, a trailing item and a middle item centered in the bar.
// At large font (1.5x+) the middle item gets the width left between the actual side
// items; otherwise both sides get the same reservation.
internal object NavBarMeasurePolicy : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    // index 0: leading, 1: trailing, 2: middle. Side items are measured at their natural
    // width; the bar is as tall as its tallest item (and at least the min height).
    val free = constraints.copy(minWidth = 0, minHeight = 0)
    // Expects at least three children in the order leading, trailing, middle.
    val leading = measurables[0].measure(free)
    val trailing = measurables[1].measure(free)
    val gap = NAV_TITLE_GAP.roundToPx()
    val sided = fontScale >= 1.5f
    // Symmetric side reservation: the wider side item plus the gap, capped at NAV_TITLE_INSET.
    val side = minOf(
      maxOf(leading.width, trailing.width) + gap,
      NAV_TITLE_INSET.roundToPx(),
    )
    val middleSpace = if (sided) {
      // E.g. maxWidth 360, leading 40, trailing 60, gap 8: 360 - 40 - 60 - 16 = 244.
      constraints.maxWidth - leading.width - trailing.width - gap * 2
    } else {
      // E.g. side 68 on a 360 bar gives 360 - 136 = 224.
      constraints.maxWidth - side * 2
    }
    // Wide side items can make the space negative; it is clamped to 0 so the constraints stay
    // valid.
    val center = measurables[2].measure(free.copy(maxWidth = middleSpace.coerceAtLeast(0)))
    val headerHeight = maxOf(
      leading.height, trailing.height, center.height, constraints.minHeight,
    )
    return layout(constraints.maxWidth, headerHeight) {
      fun centered(outer: Int, inner: Int) = ((outer - inner) / 2f).roundToInt()
      leading.place(0, centered(headerHeight, leading.height))
      trailing.place(
        constraints.maxWidth - trailing.width,
        centered(headerHeight, trailing.height),
      )
      // At large font the middle item stays centered where it can, but is clamped
      // between the side items.
      val x = centered(constraints.maxWidth, center.width)
      center.place(
        if (sided) {
          // coerceIn throws if min > max, so the upper bound is raised to at least the lower
          // bound.
          x.coerceIn(
            leading.width + gap,
            (constraints.maxWidth - trailing.width - gap - center.width)
              .coerceAtLeast(leading.width + gap),
          )
        } else x,
        centered(headerHeight, center.height),
      )
    }
  }
}
