/*
 * Lets code that takes a plain function ask app state for a provider's credential, or null.
 */
package ai.galdator.app

import ai.galdator.providers.Provider

// Bound reference to AppState.credentialFor.
internal class CredentialRef(private val receiver: AppState) : (Provider) -> String? {
  override fun invoke(provider: Provider): String? = receiver.credentialFor(provider)
}
