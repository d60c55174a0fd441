package ai.galdator.app

/** Whether the search key is turned off. */
internal class SearchKeyTurnedOffFunction(
    private val state: AppState,
) : () -> Boolean {
    /**
     * Evaluated on each call; this wrapper keeps no copy of the flag.
     */
    override fun invoke() = state.searchKeyTurnedOff()
}
