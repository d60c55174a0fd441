/*
 * Adapts AppState.recordUse into a plain function taking a Provider.
 */
package ai.galdator.app

import ai.galdator.providers.Provider

internal class RecordUseAction(
    private val state: AppState,
) : (Provider) -> Unit {
    override fun invoke(provider: Provider) = state.recordUse(provider)
}
