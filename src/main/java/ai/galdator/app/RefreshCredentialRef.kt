/*
 * Gives refresh code a plain function for a provider's credential from app state, or null.
 */
package ai.galdator.app

import ai.galdator.providers.Provider

// Bound reference to AppState.credentialFor.
internal class RefreshCredentialRef(private val receiver: AppState) : (Provider) -> String? {
  override fun invoke(provider: Provider): String? = receiver.credentialFor(provider)
}
