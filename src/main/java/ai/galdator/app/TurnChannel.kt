package ai.galdator.app

/**
 * One notification lane: its identity, the importance it asks for, and the
 * sound and vibration it makes.
 */
data class TurnChannel(
    val id: String,
    /** The channel name, as the system's notification settings show it. Lowercase. */
    val name: String,
    /** What the settings page says this lane is for. */
    val description: String,
    val visibleInStatusBar: Boolean,
    val audible: Boolean,
    /** Whether the channel asks for high importance, so its notifications may
     * pop up over the screen; otherwise it uses default importance. */
    val headsUp: Boolean,
)
