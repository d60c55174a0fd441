package ai.galdator.app

// Delete the model from the server at base. Failure rechecks the provider and is reported through onFailed.
internal suspend fun deleteFromServer(
  row: ai.galdator.providers.Equipped,
  base: String,
  state: ai.galdator.app.AppState,
  onFailed: (message: String) -> Unit,
) {
  try {
    ai.galdator.providers.OllamaAdapter.deleteModel(row.modelID, base)
    // Runs only after the server delete returns without throwing; otherwise local records stay
    // untouched.
    state.homeProbe.forget(row.modelID, row.provider)
    state.syncHomeEquipped()
    ai.galdator.providers.ProviderRecents.forgetModel(state.store, row.modelID, row.provider)
  } catch (e: kotlin.coroutines.cancellation.CancellationException) {
    throw e
  } catch (e: Exception) {
    // Any other exception lands here, so the provider is rechecked before reporting.
    state.providerStore.updateProvider(row.provider)
    onFailed("${row.modelID} is still on ${ai.galdator.providers.WhereProviderPresentation.canonicalName(row.provider)} — ${e.message}")
  }
}
