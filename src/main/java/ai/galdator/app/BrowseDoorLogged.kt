package ai.galdator.app

// Wraps a browse-door lookup so the diagnostics log records whether a key was present and how many
// models came back.
internal suspend fun browseDoorLogged(
  inner: suspend () -> List<ai.galdator.providers.KnownModel>?,
  state: ai.galdator.app.AppState,
  provider: ai.galdator.providers.Provider,
  key: String,
): List<ai.galdator.providers.KnownModel>? {
  val live = inner()
  // Only whether a key exists is logged, never the key; null logs as failed.
  state.log("[browse] ${provider.name}: key=${if (key.isBlank()) "none" else "present"} live=${live?.size ?: "failed"}")
  return live
}
