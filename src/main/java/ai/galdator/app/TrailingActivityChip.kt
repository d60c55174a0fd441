package ai.galdator.app

/**
 * Decides whether the trailing activity chip is shown: only when there is text
 * and the turn is stalled, executing tools or awaiting the model.
 */
object TrailingActivityChip {
    /**
     * With hasText false the chip stays hidden even while stalled or executing tools.
     */
    fun visible(
        hasText: Boolean,
        stalled: Boolean,
        executingTools: Boolean,
        awaitingModel: Boolean,
    ): Boolean = hasText && (stalled || executingTools || awaitingModel)
}
