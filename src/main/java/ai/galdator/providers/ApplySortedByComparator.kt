/*
 * Orders string-keyed pairs by comparing only their String keys; values are ignored, so pairs with
 * equal keys compare as equal.
 */
package ai.galdator.providers

private class ApplySortedByComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int = compareValues(a.first, b.first)
}
