package ai.galdator.app

/**
 * Tone of the ladder's hero, carried in TrustSnapshot.heroTone.
 */
enum class TrustTone {
    OK,
    VERIFYING,
    ADVISORY,
    FAILED,
    NEUTRAL
}
