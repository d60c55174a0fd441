package ai.galdator.confidential

/** Outcome of the TLS attestation check. Only a positive `Failed` is a hard failure. */
sealed interface TlsAttestation {
    /** The check passed. */
    data object Verified : TlsAttestation

    /** No check was made. */
    data object NotPerformed : TlsAttestation

    /** The check could not decide; counts as unverified but not as a hard failure. */
    data class Inconclusive(override val reason: String) : TlsAttestation

    /** TLS certificate positively did not match the E2EE/attestation key. */
    data class Failed(override val reason: String) : TlsAttestation

    /**
     * Only Verified counts here; NotPerformed is neither verified nor unverified.
     */
    val isVerified: Boolean get() = this is Verified

    /** Only a positive detection should hard-fail. */
    val isHardFailure: Boolean get() = this is Failed

    /**
     * NotPerformed is left out, so an unchecked connection is not reported as unverified.
     */
    val isUnverified: Boolean get() = this is Failed || this is Inconclusive

    /**
     * Non-null only for Failed and Inconclusive, the two cases that carry a reason.
     */
    val reason: String?
        get() = when (val it = this) {
            is Failed -> it.reason
            is Inconclusive -> it.reason
            else -> null
        }
}
