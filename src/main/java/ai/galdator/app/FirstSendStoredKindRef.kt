/*
 * Lets first-send code, through a plain function, read the local server kind app state has stored
 * for a provider, or null.
 */
package ai.galdator.app

import ai.galdator.providers.LocalServerKind
import ai.galdator.providers.Provider

// Bound reference to AppState.storedKind.
internal class FirstSendStoredKindRef(private val receiver: AppState) : (Provider) -> LocalServerKind? {
  override fun invoke(provider: Provider): LocalServerKind? = receiver.storedKind(provider)
}
