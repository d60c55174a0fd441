package ai.galdator.app

/** The picker's selection, bound to [AppState.select]. */
internal fun selectProvider(state: AppState): (String) -> Unit = state::select
