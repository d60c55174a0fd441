package ai.galdator.confidential

/** Title and message to show when a sealed model went plain. */
data class TierDowngradeAsk(val title: String, val message: String)
