/*
 * Wraps an AppState as a suspending query-to-results function, so callers need only the function
 * type.
 */
package ai.galdator.app

import ai.galdator.chat.search.ChatSearchResult

/** Cross-thread search, forwarded to [AppState.searchThreads]. */
internal class AppStateSearch(private val appState: AppState) : suspend (String) -> List<ChatSearchResult> {
    /**
     * The return type is inferred from searchThreads, whose result is passed back as is.
     */
    override suspend fun invoke(query: String) = appState.searchThreads(query)
}
