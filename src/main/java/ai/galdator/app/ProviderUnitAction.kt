package ai.galdator.app

import ai.galdator.providers.Provider

// Suspend no-op action on a provider.
internal val providerUnitAction: suspend (Provider) -> Unit = { }
