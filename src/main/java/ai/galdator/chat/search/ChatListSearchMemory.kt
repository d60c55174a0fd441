package ai.galdator.chat.search

class ChatListSearchMemory {

    /** Visible query; [openFresh] resets it instead of restoring the prior one. */
    var query: String = ""

    /**
     * Counts openFresh calls; readable outside, changed only here.
     */
    var freshOpens = 0
        private set

    fun openFresh() {
        query = ""
        freshOpens += 1
    }
}
