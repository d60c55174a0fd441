package ai.galdator.app

/** The merge notice's dismiss action, bound to [AppState.dismissMergeNotice]. */
internal fun dismissMergeNotice(state: AppState): () -> Unit = state::dismissMergeNotice
