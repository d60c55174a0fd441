package ai.galdator.app

import kotlin.math.max

/** Measured chat chrome: the top inset and the bottom fade band. */
internal data class ChatChrome(
    /** Nonzero once the header has been measured; otherwise the safe-area fallback is used. */
    val topInset: Double = 0.0,
    val bottom: ChatFadeBand,
) {
    /** The measured top inset when known, otherwise the non-negative safe-area top. */
    fun navOverlap(safeAreaTop: Double): Double =
        if (topInset > 0.0) topInset else max(safeAreaTop, 0.0)

    /** Height of the top rim; 0 when it is at most one point. */
    fun topChromeHeight(titleMaxYInCanvas: Double): Double {
        // A rim of one point or less counts as none; for example, max(0, 0.5) gives 0.
        val height = max(topInset, titleMaxYInCanvas)
        return if (height > 1.0) height else 0.0
    }

    /** The top rim extended by 28 points, or 0 when there is no rim. */
    fun topOverlayHeight(titleMaxYInCanvas: Double): Double {
        val height = topChromeHeight(titleMaxYInCanvas)
        // For example, a 44-point rim gives a 72-point overlay, and no rim stays 0 rather than 28.
        return if (height > 1.0) height + 28.0 else 0.0
    }
}
