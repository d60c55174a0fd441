package ai.galdator.inference

/**
 * Registrations of bridged tools, keyed by tool name, read back when LiteRT's auto-execute calls
 * a tool.
 */
class LiteRTToolRegistry {

    private val registrations = HashMap<String, Registration>()

    @Synchronized
    fun register(registration: Registration, name: String) {
        // A later registration under the same name replaces the earlier one.
        registrations[name] = registration
    }

    @Synchronized
    fun registration(name: String): Registration? = registrations[name]

    @Synchronized
    fun clear() {
        registrations.clear()
    }

    /** A tool together with the callbacks fired around each of its calls. */
    class Registration(
        val tool: Tool,
        val onStarted: (name: String, argumentsJson: String) -> Unit,
        val onExecuted: (name: String, argumentsJson: String, resultJson: String) -> Unit,
    )

    companion object {
        /** The instance shared by default. */
        val shared = LiteRTToolRegistry()
    }
}
