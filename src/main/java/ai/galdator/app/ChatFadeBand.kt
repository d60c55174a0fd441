package ai.galdator.app

import kotlin.math.max
import kotlin.ranges.ClosedRange

/**
 * The bottom fade band's geometry, top-down: a ramp from [top] to [bottom], then a hidden
 * stretch down to [inset]. Each bound is clamped to be no higher than the one above it.
 */
internal data class ChatFadeBand(
    val chipTop: Double,
    val chipBottom: Double,
    val insetHeight: Double,
) {
    /**
     * Clamping keeps top <= bottom <= inset; for example, chipTop -5, chipBottom 10, insetHeight 4
     * give 0, 10, 10.
     */
    val top: Double = max(chipTop, 0.0)
    val bottom: Double = max(chipBottom, top)
    val inset: Double = max(insetHeight, bottom)

    val ramp: Double get() = bottom - top
    val hidden: Double get() = inset - bottom
    val total: Double get() = ramp + hidden

    /** Opacity at [offset]: 1 above the ramp and through its first [PLATEAU] fraction, then linear down to 0. */
    fun alpha(offset: Double): Double {
        // Checking bottom first means an offset at the bottom is 0 even when the ramp has zero
        // width.
        if (offset >= bottom) return 0.0
        if (offset <= top) return 1.0
        if (ramp <= 0.0) return 0.0
        val fraction = (offset - top) / ramp
        if (fraction <= PLATEAU) return 1.0
        // For example, top 0, bottom 10, offset 6 give fraction 0.6 and alpha 1 - 0.4/0.8 = 0.5.
        return 1.0 - (fraction - PLATEAU) / (1.0 - PLATEAU)
    }

    /** The ramp's span, measured up from the bottom of a view of [height]. */
    fun rampRange(height: Double, homeIndicator: Double = 0.0): ClosedRange<Double> {
        // The ramp sits just above the hidden stretch and home indicator; height 100, ramp 10,
        // hidden 5 give 85..95.
        val end = height - hidden - homeIndicator
        return (end - ramp)..end
    }

    /** The hidden stretch's span, measured up from the bottom of a view of [height]. */
    fun hiddenRange(height: Double, homeIndicator: Double = 0.0): ClosedRange<Double> =
        (height - hidden - homeIndicator)..(height - homeIndicator)

    fun overlayHeight(homeIndicator: Double = 0.0): Double = total + 56.0 + homeIndicator

    companion object {
        /** Fraction of the ramp that stays fully opaque. */
        const val PLATEAU = 0.2
    }
}
