/*
 * Decides which threads show for a search: title matches come first in thread order, then threads
 * with body hits, and each thread appears once.
 */
package ai.galdator.app

import ai.galdator.chat.ThreadEntity
import ai.galdator.chat.search.ChatSearchHighlight
import ai.galdator.chat.search.ChatSearchResult

object ChatListTitleSearch {
    /**
     * ChatSearchHighlight.excerpt gets the title as its only text and the title's length as its
     * last argument; a null title gives null.
     */
    fun highlightedTitle(title: String?, query: String): String? =
        title?.let { ChatSearchHighlight.excerpt(query, listOf(it), it.length) }

    fun titleMatches(title: String?, query: String): Boolean = highlightedTitle(title, query) != null

    fun shown(threads: List<ThreadEntity>, query: String, hits: List<ChatSearchResult>): List<ThreadEntity> {
        val titled = threads.filter { titleMatches(it.title, query) }
        val seen = titled.mapTo(HashSet()) { it.id }
        val byId = threads.associateBy { it.id }
        val body = hits.mapNotNull { hit ->
            byId[hit.threadID]?.takeIf { seen.add(it.id) }
        }
        return titled + body
    }

    fun fallbackShown(
        threads: List<ThreadEntity>,
        query: String,
        messageMatchIds: Set<String>,
    ): List<ThreadEntity> {
        val titled = threads.filter { titleMatches(it.title, query) }
        val seen = titled.mapTo(HashSet()) { it.id }
        // This follows the same rule without ranked hits, so body matches keep the threads list
        // order.
        val body = threads.filter { it.id in messageMatchIds && it.id !in seen }
        return titled + body
    }
}
