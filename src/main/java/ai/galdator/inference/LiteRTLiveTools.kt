package ai.galdator.inference

/**
 * The tools a Live model may call mid-turn. [begin] installs the current turn's tools and [end]
 * removes them again; [run] executes a call only while a turn is running and only for the
 * conversation that is current.
 *
 * ```
 * val conv = tools.newConversation()
 * tools.begin(bridge.bridged(turn, onStarted, onExecuted))
 * try { … } finally { tools.end() }
 * ```
 */
class LiteRTLiveTools {

    private var tools: Map<String, BridgedTool> = emptyMap()
    private var running = false

    /** Raised by every [newConversation]; a call from an older conversation is answered with
     *  [STOPPED]. */
    private var conversation = 0

    @Synchronized
    fun newConversation(): Int {
        conversation += 1
        return conversation
    }

    @Synchronized
    fun begin(turnTools: List<BridgedTool>) {
        tools = turnTools.associateBy { it.name }
        running = true
    }

    @Synchronized
    fun end() {
        tools = emptyMap()
        running = false
    }

    /**
     * Runs the tool [name] for the conversation [from], or answers [STOPPED] when no turn is
     * running or [from] is no longer the current conversation.
     */
    suspend fun run(from: Int, name: String, argumentsJson: String): String {
        val tool = synchronized(this) {
            // The running check, the conversation check and the map read share one lock, so end()
            // cannot slip between them; the early return also releases the lock.
            if (!running || from != conversation) return STOPPED
            tools[name]
        } ?: return "[Tool '$name' not found]"
        // Runs outside the lock, so a slow tool never blocks begin() or end(); an end() during the
        // call does not stop it.
        return tool.execute(argumentsJson)
    }

    companion object {
        const val STOPPED =
            "[This turn was stopped. Do not search.]"
    }
}
