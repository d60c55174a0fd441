/*
 * Lets session code take a provider's credential from app state as a plain function, or null.
 */
package ai.galdator.app

import ai.galdator.providers.Provider

// Bound reference to AppState.credentialFor.
internal class SessionCredentialRef(private val receiver: AppState) : (Provider) -> String? {
  override fun invoke(provider: Provider): String? = receiver.credentialFor(provider)
}
