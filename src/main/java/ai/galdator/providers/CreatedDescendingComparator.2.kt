package ai.galdator.providers

internal class CreatedDescendingComparator : Comparator<XAIAdapter.Entry> {
    /**
     * The arguments are swapped, so larger created values sort first.
     */
    override fun compare(lhs: XAIAdapter.Entry, rhs: XAIAdapter.Entry): Int
        = compareValues(rhs.created, lhs.created)
}
