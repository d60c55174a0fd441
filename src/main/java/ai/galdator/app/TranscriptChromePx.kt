package ai.galdator.app

/**
 * Pixel sizes of the transcript's top title and inset.
 */
data class TranscriptChromePx(val title: Int, val inset: Int)
