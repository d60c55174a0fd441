package ai.galdator.app

import ai.galdator.providers.Provider

/** Whether the provider can read images. */
internal class CanSeeImagesFunction(
    private val state: AppState,
) : (Provider) -> Boolean {
    /**
     * Queried from AppState on each call; this wrapper holds no state.
     */
    override fun invoke(p: Provider) = state.canSeeImages(p)
}
