/*
 * Lets code that takes a plain function ask app state for a provider's browse credential, or null.
 */
package ai.galdator.app

import ai.galdator.providers.Provider

// Bound reference to AppState.browseCredential.
internal class BrowseCredentialRef(private val receiver: AppState) : (Provider) -> String? {
  override fun invoke(provider: Provider): String? = receiver.browseCredential(provider)
}
