/*
 * Wraps AppState weight deletion as a LocalModel function; each call passes straight through.
 */
package ai.galdator.app

import ai.galdator.providers.LocalModel

/** Deletes a local model's weights. */
internal class DeleteWeightsAction(
    private val state: AppState,
) : (ai.galdator.providers.LocalModel) -> Unit {
    override fun invoke(model: ai.galdator.providers.LocalModel) = state.deleteWeights(model)
}
