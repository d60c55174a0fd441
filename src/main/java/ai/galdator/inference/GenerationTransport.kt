package ai.galdator.inference

/**
 * Runs ONE model turn on whatever text-generation engine backs the provider.
 *
 * [onPartial] receives each token-content delta during the turn.
 */
interface GenerationTransport {
    /**
     * Variant that signals the start of the response through [onResponse] first and
     * then forwards to the plain entry.
     */
    suspend fun runTurn(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
        onResponse: () -> Unit,
        onPartial: (String) -> Unit,
    ): TurnResult {
        // Fires before the turn runs, so it is called even if the turn then fails.
        onResponse()
        return runTurn(messages, includeTools, tools, onPartial)
    }

    /**
     * Implementers supply only this overload; the onResponse variant forwards here.
     */
    suspend fun runTurn(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
        onPartial: (String) -> Unit,
    ): TurnResult
}
