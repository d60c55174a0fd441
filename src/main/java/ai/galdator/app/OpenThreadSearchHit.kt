/*
 * Callable that opens thread t: it calls onOpenHit with the search hit when one exists, and onOpen
 * with the thread id otherwise.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.search.ChatSearchResult

private class OpenThreadSearchHit(
    private val hit: ChatSearchResult?,
    private val onOpenHit: (String, ChatSearchResult) -> Unit,
    private val t: ThreadEntity,
    private val onOpen: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        hit?.let { onOpenHit(t.id, it) } ?: onOpen(t.id)
    }
}
