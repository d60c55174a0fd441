package ai.galdator.app

import ai.galdator.providers.Provider

/** Refreshes one provider's model catalog. */
internal suspend fun refreshCatalog(app: AppState, provider: Provider, key: String) =
    // one hour, in milliseconds
    app.catalogStore.refresh(provider, key, 3_600_000L)
