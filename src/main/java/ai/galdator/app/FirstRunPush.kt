package ai.galdator.app

/**
 * Which first-run push set up the default model slot.
 */
enum class FirstRunPush {
    /** This device's computer. */
    COMPUTER,

    /** Cloud with a key. */
    CLOUD_KEY,
}
