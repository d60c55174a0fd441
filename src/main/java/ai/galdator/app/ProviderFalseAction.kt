package ai.galdator.app

import ai.galdator.providers.Provider

// Suspend action on a provider that always answers false.
internal val providerFalseAction: suspend (Provider) -> Boolean = { false }
