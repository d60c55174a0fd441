package ai.galdator.app

/**
 * How re-attestation of a pin is scheduled — the app-level pin mode.
 */
enum class PinMode { OFF, THROTTLED, IMMEDIATE }
