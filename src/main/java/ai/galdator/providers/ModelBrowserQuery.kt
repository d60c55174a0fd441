/*
 * Holds the state used to refine a model list: free search text, one sort order and any number of
 * filters. The default value has empty text, RECOMMENDED sort and no filters.
 */
package ai.galdator.providers

/** The refine axes applied to a model browse: search text, sort and filters. */
data class ModelBrowserQuery(
    val text: String = "",
    val sort: Sort = Sort.RECOMMENDED,
    val filters: Set<Filter> = emptySet()
) {
    /**
     * Each sort and filter entry pairs a longer label with a shorter summary string; the price
     * entries mark direction with an up or down arrow.
     */
    enum class Sort(
        val label: String,
        val summary: String
    ) {
        RECOMMENDED("recommended", "recommended"),
        PRICE_LOW_TO_HIGH("price \u00b7 low to high", "price \u2191"),
        PRICE_HIGH_TO_LOW("price \u00b7 high to low", "price \u2193"),
        NEWEST("newest", "newest"),
        LARGEST_CONTEXT("largest context", "context")
    }

    enum class Filter(
        val label: String,
        val summary: String
    ) {
        TOOLS("uses tools", "tools"),
        VISION("reads images", "images"),
        FREE("free", "free"),
        OPEN_WEIGHTS("open weights", "open weights"),
        ENCRYPTED("end-to-end encrypted", "e2ee")
    }
}
