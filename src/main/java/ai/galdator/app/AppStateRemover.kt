package ai.galdator.app

/** `(key) -> Unit`, forwarded to [AppState.remove]. */
private class AppStateRemover(private val appState: AppState) : (String) -> Unit {
    /**
     * Lets the remover stand in wherever a `(String) -> Unit` is expected.
     */
    override fun invoke(key: String) {
        appState.remove(key)
    }
}
