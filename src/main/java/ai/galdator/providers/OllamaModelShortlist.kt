package ai.galdator.providers

/**
 * The curated Gemma 4 models, with approximate size and memory figures.
 */
object OllamaModelShortlist {
    /**
     * Ordered by size, with minMemoryGB always below recommendedMemoryGB. Filtering on seesImages
     * leaves only gemma4:26b, so image input limits the choice to one model.
     */
    val gemma4 = listOf(
        OllamaShortlistModel(
            name = "gemma4:e4b",
            approxSizeGB = 9.6,
            minMemoryGB = 6,
            recommendedMemoryGB = 8,
            seesImages = false,
        ),
        OllamaShortlistModel(
            name = "gemma4:26b",
            approxSizeGB = 18.0,
            minMemoryGB = 16,
            recommendedMemoryGB = 24,
            seesImages = true,
        ),
        OllamaShortlistModel(
            name = "gemma4:31b",
            approxSizeGB = 20.0,
            minMemoryGB = 24,
            recommendedMemoryGB = 32,
            seesImages = false,
        ),
    )

    /** The recommended models; currently the Gemma 4 list. */
    val recommended: List<OllamaShortlistModel> get() = gemma4
}
