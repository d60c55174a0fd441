package ai.galdator.app

/** The home refresh action, bound to [AppState.refreshHome]. */
internal fun refreshHome(state: AppState): () -> Unit = state::refreshHome
