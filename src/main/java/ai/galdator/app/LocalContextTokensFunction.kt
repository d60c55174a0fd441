package ai.galdator.app

import ai.galdator.providers.Provider

/** A provider's local context size in tokens, or null. */
internal class LocalContextTokensFunction(
    private val state: AppState,
) : (ai.galdator.providers.Provider) -> Int? {
    /**
     * A null from AppState passes straight through, so callers must handle it.
     */
    override fun invoke(provider: ai.galdator.providers.Provider) = state.localContextTokens(provider)
}
