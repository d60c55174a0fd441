package ai.galdator.app

/** Last measured row heights, keyed by row identity.
 *
 * Only the largest measurement per row is kept: a smaller height never replaces a larger one.
 */
object TranscriptRowHeightCache {
    /**
     * Keys compare by value: a Message with the same id, or DebugInfo with the same turn, shares
     * one entry.
     */
    private val heights = HashMap<TranscriptItem, Double>()

    @Synchronized
    fun height(item: TranscriptItem): Double? = heights[item]

    @Synchronized
    fun store(height: Double, item: TranscriptItem) {
        val existing = heights[item]
        // An equal height rewrites the same value; only a strictly smaller one is ignored.
        if (existing != null && existing > height) return
        heights[item] = height
    }

    @Synchronized
    fun forget(item: TranscriptItem) {
        // Removing the entry is the only way a row's cached height can go down.
        heights.remove(item)
    }
}
