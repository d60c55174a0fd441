package ai.galdator.app

import ai.galdator.providers.Provider

/** Whether a key is stored for a provider, bound to [AppState.hasKey]. */
internal fun providerHasKey(state: AppState): (Provider) -> Boolean = state::hasKey
