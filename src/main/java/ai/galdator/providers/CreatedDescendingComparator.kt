package ai.galdator.providers

// newest first; a missing creation time counts as 0
class CreatedDescendingComparator : Comparator<OpenRouterAdapter.ModelsResponse.Model> {
    /**
     * b is passed first here, so the larger created value sorts ahead.
     */
    override fun compare(a: OpenRouterAdapter.ModelsResponse.Model, b: OpenRouterAdapter.ModelsResponse.Model): Int =
        compareValues(
            b.created ?: 0L,
            a.created ?: 0L,
        )

    /** The same newest-first order for xAI's model entries. */
    internal class CreatedDescendingComparator : Comparator<XAIAdapter.Entry> {
        /**
         * The arguments are swapped, so larger created values sort first.
         */
        override fun compare(lhs: XAIAdapter.Entry, rhs: XAIAdapter.Entry): Int
            = compareValues(rhs.created, lhs.created)
    }
}
