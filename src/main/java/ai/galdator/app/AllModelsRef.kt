/*
 * Lets code that takes a plain function look up a provider id's known models in the live catalog.
 */
package ai.galdator.app

import ai.galdator.providers.KnownModel
import ai.galdator.providers.LiveCatalogStore

// Bound reference to LiveCatalogStore.allModels.
internal class AllModelsRef(private val receiver: LiveCatalogStore) : (String) -> List<KnownModel> {
  override fun invoke(providerId: String): List<KnownModel> = receiver.allModels(providerId)
}
