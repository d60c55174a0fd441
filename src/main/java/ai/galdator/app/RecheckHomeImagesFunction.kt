package ai.galdator.app

import ai.galdator.providers.Provider

/** Re-checks whether the Home provider can read images. */
internal class RecheckHomeImagesFunction(
    private val state: AppState,
) : suspend (Provider) -> Boolean {
    /**
     * Suspends while AppState rechecks, so it can only be called from a coroutine.
     */
    override suspend fun invoke(provider: Provider) = state.recheckHomeImages(provider)
}
