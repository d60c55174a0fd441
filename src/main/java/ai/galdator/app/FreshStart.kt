package ai.galdator.app

/**
 * Single-turn providers don't see the conversation so far: every user
 * message except the first is marked as starting fresh.
 */
object FreshStart {
    /** The mark drawn under an affected user bubble. */
    const val LABEL = "starts fresh"

    /** Spoken beside the mark for accessibility. */
    const val ACCESSIBILITY = "New session. This provider answers one question at a time and does not see the conversation above."

    /** The indices of the user messages that start a new provider session,
     *  i.e. every user message after the first. Empty for a multi-turn
     *  provider. */
    fun indices(roles: List<String>, singleTurn: Boolean): Set<Int> {
        if (!singleTurn) return emptySet()
        val marked = HashSet<Int>()
        var seenUser = false
        for ((i, role) in roles.withIndex()) {
            // Only the exact role "user" counts. Other roles are never marked and do not reset the
            // first-user flag.
            if (role != "user") continue
            // For example, roles user, assistant, user give {2}. The first user message, at index
            // 0, is never marked.
            if (seenUser) marked.add(i)
            seenUser = true
        }
        return marked
    }
}
