/*
 * Enumerates the eight modes a trust chip can take.
 */
package ai.galdator.confidential

enum class TrustChipMode {
    VERIFIED,
    VERIFYING,
    SOFT_DEGRADE,
    HARD_BLOCK,
    MISMATCH,
    ON_DEVICE,
    SELF_HOSTED,
    NONE,
}
