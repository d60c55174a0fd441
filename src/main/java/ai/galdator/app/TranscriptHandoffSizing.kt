package ai.galdator.app

/**
 * The transcript handoff's floor height.
 *
 * The fitted height replaces the seed once it exceeds 200, except when the
 * seed is above 2000 while the fitted height stays below 1000.
 */
object TranscriptHandoffSizing {
    /**
     * Example: seed 2500 with fitted 800 keeps 2500, while fitted 1200 gives 1200.
     */
    fun floor(seed: Double, fitted: Double): Double =
        if (fitted > 200.0 && !(seed > 2000.0 && fitted < 1000.0)) fitted else seed
}
