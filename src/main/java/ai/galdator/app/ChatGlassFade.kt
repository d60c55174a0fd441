package ai.galdator.app

// Constants and geometry for the glass-over-chat fades: how the chat blurs
// as it slides under the top title, and how messages settle over the
// floating composer.

object ChatGlassFade {
    // Distance below the title over which the top fade clears.
    const val TOP_APPROACH = 28.0

    // Distance above the composer over which the bottom fade builds up.
    const val BOTTOM_APPROACH = 56.0

    data class Stop(val location: Double, val blur: Double, val dim: Double)

    // Full blur and dim across the title area, easing off to clear over
    // the approach below it.
    fun topStops(titleHeight: Double): List<Stop> {
        val top = TOP_APPROACH
        val bar = titleHeight
        /**
         * Share of the span that the title covers, e.g. title 84 gives 84 / 112 = 0.75, so stops
         * land at 0.615 and 0.75. The floor of 1 guards against a zero or negative sum.
         */
        val heavy = (bar / (bar + top).coerceAtLeast(1.0)).coerceIn(0.0, 1.0)
        return listOf(
            Stop(0.0, 1.0, 0.80),
            Stop(heavy * 0.82, 0.95, 0.88),
            Stop(heavy, 0.55, 0.45),
            Stop(1.0, 0.0, 0.0),
        )
    }

    // Clear at the top, building up over the approach and the ramp to full
    // blur, then held across the hidden and home areas below.
    fun bottomStops(ramp: Double, hidden: Double, home: Double): List<Stop> {
        val rampTop = ramp + BOTTOM_APPROACH
        // Floor of 1 avoids dividing by zero. E.g. ramp 20, hidden 30, home 34 gives total 140,
        // stops at 0.4 and about 0.543.
        val total = (rampTop + hidden + home).coerceAtLeast(1.0)
        return listOf(
            Stop(0.0, 0.0, 0.0),
            Stop(BOTTOM_APPROACH / total, 0.55, 0.28),
            Stop(rampTop / total, 1.0, 0.94),
            Stop(1.0, 1.0, 0.96),
        )
    }
}
