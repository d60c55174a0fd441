package ai.galdator.providers

/**
 * The curated Gemma 4 models, with approximate size and memory figures.
 */
object OllamaModelShortlist {
    /**
     * Ordered by size, with vramLowGB always below vramHighGB. Only gemma4:26b is a
     * mixture-of-experts model.
     */
    val gemma4 = listOf(
        OllamaShortlistModel(
            tag = "gemma4:e4b",
            downloadGB = 9.6,
            vramLowGB = 6,
            vramHighGB = 8,
            isMixtureOfExperts = false,
        ),
        OllamaShortlistModel(
            tag = "gemma4:26b",
            downloadGB = 18.0,
            vramLowGB = 16,
            vramHighGB = 24,
            isMixtureOfExperts = true,
        ),
        OllamaShortlistModel(
            tag = "gemma4:31b",
            downloadGB = 20.0,
            vramLowGB = 24,
            vramHighGB = 32,
            isMixtureOfExperts = false,
        ),
    )

    /** The recommended models; currently the Gemma 4 list. */
    val recommended: List<OllamaShortlistModel> get() = gemma4
}
