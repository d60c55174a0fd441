package ai.galdator.app

// Adopt the capabilities of the fetched models for this provider.
internal fun followCapabilities(
  state: ai.galdator.app.AppState,
  models: List<ai.galdator.providers.KnownModel>,
  provider: ai.galdator.providers.Provider,
) = state.adoptCapabilities(models, provider.id)
