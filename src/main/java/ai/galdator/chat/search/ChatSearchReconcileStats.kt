package ai.galdator.chat.search

/** Insert/remove/unchanged counts from a reconcile pass. */
data class ChatSearchReconcileStats(
    val inserted: Int = 0,
    val removed: Int = 0,
    val unchanged: Int = 0,
) {
    /**
     * Unchanged rows do not count, so an empty pass is converged.
     */
    val isConverged: Boolean
        get() = inserted == 0 && removed == 0
}
