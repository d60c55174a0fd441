package ai.galdator.app

/**
 * Pure arithmetic for the transcript's anchor placeholder. The usable height is
 * what remains of the visible height below the top fade and chrome; the
 * placeholder fills what the user row and the ink below it leave of that.
 * This class contains no Compose objects and is therefore directly
 * unit-testable.
 */
data class TranscriptAnchorGeometry(
    val userHeight: Double,
    val visibleHeight: Double,
    val topFade: Double,
    val chrome: Double,
    val inkBelow: Double,
) {
    /**
     * Example: visible 800, fade 40 and chrome 60 give 700. It never goes below zero.
     */
    val usableHeight: Double
        get() = maxOf(0.0, visibleHeight - topFade - chrome)
    /**
     * With 700 usable, user row 300 and ink 150, the placeholder is 250. It is zero when content
     * overflows.
     */
    val placeholder: Double
        get() = maxOf(0.0, usableHeight - userHeight - inkBelow)
}
