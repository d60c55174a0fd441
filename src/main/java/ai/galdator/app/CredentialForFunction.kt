package ai.galdator.app

import ai.galdator.providers.Provider

/** The credential stored for a provider. */
internal class CredentialForFunction(
    private val state: AppState,
) : (ai.galdator.providers.Provider) -> String {
    /**
     * Typed as String, so AppState must return a non-null credential for every provider.
     */
    override fun invoke(provider: ai.galdator.providers.Provider) = state.credentialFor(provider)
}
