package ai.galdator.app.imaging

/**
 * Zoom limits for the fullscreen viewer.
 */
object ViewerZoom {
    /** Upper bound on pinch zoom. */
    const val MAX = 6f

    /** Scale a double-tap zooms to when the image is at rest. */
    const val DOUBLE_TAP = 2.5f

    /** Clamp a gesture's scale into `[1, MAX]`. */
    fun clamp(scale: Float): Float = scale.coerceIn(1f, MAX)

    /** A double-tap steps out when zoomed in, otherwise in to [DOUBLE_TAP]. */
    fun doubleTap(scale: Float): Float = if (scale > 1f) 1f else DOUBLE_TAP
}
