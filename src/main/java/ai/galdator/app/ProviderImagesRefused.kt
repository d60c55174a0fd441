package ai.galdator.app

import ai.galdator.providers.Provider

/** Whether a provider refuses images, bound to [AppState.imagesRefused]. */
internal fun providerImagesRefused(state: AppState): (Provider) -> Boolean = state::imagesRefused
