package ai.galdator.app

/** The key used for grounding. */
internal class GroundingKeyFunction(
    private val state: AppState,
) : () -> String {
    /**
     * Read from AppState on every call and never cached here.
     */
    override fun invoke() = state.groundingKey()
}
