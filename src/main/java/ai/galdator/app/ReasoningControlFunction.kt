/*
 * Adapts AppState into a function from Provider to ReasoningControl; each call delegates to
 * state.reasoningControl with no caching.
 */
package ai.galdator.app

import ai.galdator.inference.ReasoningControl
import ai.galdator.providers.Provider

/** The reasoning control for a provider. */
internal class ReasoningControlFunction(
    private val state: AppState,
) : (Provider) -> ai.galdator.inference.ReasoningControl {
    override fun invoke(provider: Provider) = state.reasoningControl(provider)
}
