package ai.galdator.inference

/**
 * The tool-round budget of one generation: at most [maxRounds] rounds run tools, and once they
 * are spent the model is told, once, to answer from what it has.
 */
class ToolRoundPolicy(private val maxRounds: Int) {
    private var used = 0

    /** True once every allowed tool round has run. */
    val exhausted: Boolean get() = used >= maxRounds

    /** Takes one round from the budget; false, taking nothing, when none is left. */
    fun consume(): Boolean {
        if (exhausted) return false
        used++
        return true
    }

    /**
     * Whether the next request should carry the "searches are over" notice: tool rounds ran and
     * the budget is spent, this round offers no tools, the history ends on tool results rather
     * than an assistant turn, and the notice was not sent yet.
     */
    fun shouldTellModelSearchesAreOver(useTools: Boolean, lastRole: String?, noticeSent: Boolean): Boolean =
        used > 0 && exhausted && !useTools && !noticeSent && lastRole != "assistant"
}
