/*
 * Turns ordered message IDs into row items through caller-supplied factories, inserting
 * fresh-start rows at flagged indices and search-offer rows after offered messages while search is
 * unconfigured; the last message's offer is returned apart.
 */
package ai.galdator.chat

import java.util.ArrayList

object TranscriptItemsPolicy {
    data class Lists<T>(
        val transcript: List<T>,
        val tailOffer: T?,
    )

    /**
     * Builds the transcript items; an offer after the last message goes to [Lists.tailOffer]
     * instead of the transcript.
     */
    fun <T> lists(
        messageIDs: List<String>,
        freshStarts: Set<Int>,
        searchConfigured: Boolean,
        offered: (String) -> Boolean,
        message: (String) -> T,
        freshStart: (String) -> T,
        offer: (String) -> T,
    ): Lists<T> {
        val transcript = ArrayList<T>(messageIDs.size + 1)
        var tail: T? = null
        messageIDs.forEachIndexed { index, id ->
            if (index in freshStarts) transcript.add(freshStart(id))
            transcript.add(message(id))
            if (!searchConfigured && offered(id)) {
                // Example: IDs a and b, both offered and search unconfigured, give transcript a,
                // offer(a), b and tail offer(b).
                if (index == messageIDs.lastIndex) tail = offer(id) else transcript.add(offer(id))
            }
        }
        return Lists(transcript, tail)
    }

    /**
     * Same test the loop applies per message.
     */
    fun showsOffer(
        searchConfigured: Boolean,
        offered: Boolean,
    ): Boolean = offered && !searchConfigured
}
