/*
 * Lets code that takes a plain function ask app state which model ids a provider serves.
 */
package ai.galdator.app

import ai.galdator.providers.Provider

// Bound reference to AppState.servedModels.
internal class ServedModelsRef(private val receiver: AppState) : (Provider) -> List<String> {
  override fun invoke(provider: Provider): List<String> = receiver.servedModels(provider)
}
