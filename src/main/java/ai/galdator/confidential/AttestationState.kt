/*
 * Attestation lifecycle states, each paired with a short status caption shown to users.
 */
package ai.galdator.confidential

enum class AttestationState(
    val caption: String,
) {
    OK("end-to-end encrypted"),
    DEGRADED("not end-to-end encrypted"),
    VERIFYING("verifying…"),
    NONE("")
}
