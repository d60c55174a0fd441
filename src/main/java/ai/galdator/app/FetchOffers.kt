/*
 * Loads model offers by passing the model's id to the supplied suspend loader.
 */
package ai.galdator.app

import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelOffer

internal suspend fun fetchOffers(
    load: suspend (String) -> List<ModelOffer>,
    model: KnownModel,
): List<ModelOffer> = load(model.id)
