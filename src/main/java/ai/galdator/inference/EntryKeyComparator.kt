package ai.galdator.inference

/**
 * Orders map entries by key.
 */
class EntryKeyComparator : Comparator<Map.Entry<String, Any?>> {
    /**
     * Plain String order, case-sensitive; equal keys compare as zero.
     */
    override fun compare(
        a: Map.Entry<String, Any?>,
        b: Map.Entry<String, Any?>,
    ): Int = compareValues(a.key, b.key)
}
