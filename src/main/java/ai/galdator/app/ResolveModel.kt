/*
 * Returns the first loaded model with the same id, or null when loading returns null or nothing
 * matches.
 */
package ai.galdator.app

import ai.galdator.providers.KnownModel

internal suspend fun resolveModel(
    load: suspend () -> List<KnownModel>?,
    model: KnownModel,
): KnownModel? = load()?.firstOrNull { it.id == model.id }
