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
}
