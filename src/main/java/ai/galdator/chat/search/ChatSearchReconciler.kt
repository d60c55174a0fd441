package ai.galdator.chat.search

/**
 * Converges [index] to [source] in both directions:
 *
 *  1. every source message id missing from the index is inserted;
 *  2. every indexed id absent from the source is removed.
 *
 * [log] is never fed message content — it receives only counts.
 */
class ChatSearchReconciler(
    private val index: ChatSearchIndexing,
    private val log: (String) -> Unit = {},
) {
    /** Converges the index and returns what the pass did. Safe to call with an unchanged source. */
    suspend fun reconcile(source: ChatSearchSource): ChatSearchReconcileStats {
        val sourceIDs = source.indexableMessageIDs()
        val indexedIDs = index.indexedMessageIDs()

        // Removals run before inserts.
        val toAdd = sourceIDs - indexedIDs
        // Ids are diffed both ways: source ids a, b, c against indexed b, d give toAdd a, c and
        // toRemove d.
        val toRemove = indexedIDs - sourceIDs

        // Empty diffs skip the index call, so an unchanged source triggers no removal or insert.
        if (toRemove.isNotEmpty()) {
            index.removeDeleted(toRemove.toList())
        }
        if (toAdd.isNotEmpty()) {
            // Only the missing ids are read from the source.
            index.index(source.records(toAdd))
        }

        // The third count is source ids already indexed; in that example 3 - 2 = 1.
        val stats = ChatSearchReconcileStats(
            toAdd.size,
            toRemove.size,
            sourceIDs.size - toAdd.size,
        )
        if (!stats.isConverged) {
            log("chat index reconciled: +${stats.inserted} -${stats.removed}")
        }
        return stats
    }
}
