package ai.galdator.confidential

/**
 * Outcome of verifying one running image against its Sigstore attestation.
 * Callers gate their verified UI on [Verified].
 */
sealed interface ImageProvenance {
    /// `Verified` carries the details a debug sheet wants to surface; the
    /// caller has nothing else to do but gate UI on `isVerified`.
    data class Verified(
        /// Trusted source repository.
        val repositoryURL: String,
        /// Identity of the workflow that signed the attestation.
        val workflowIdentity: String,
        /// Source ref at sign time (commit or tag).
        val sourceRef: String?,
        /// Source commit at sign time.
        val sourceCommit: String?,
        val transparencyLogChecked: Boolean,
    ) : ImageProvenance

    /**
     * Every failure carries exactly one Reason, and failureReason is non-null exactly for this
     * case.
     */
    data class Unverified(val reason: Reason) : ImageProvenance

    /// Which upstream couldn't be reached when [Reason.FetchTransient]
    /// fires.
    enum class TransientSource { GITHUB, DOCKER_HUB }

    /**
     * Reason is sealed, so the `when` in failureReason must name every case; adding a Reason won't
     * compile until it also gets a summary.
     */
    sealed interface Reason {
        /// No published attestation was found for this digest.
        data class FetchFailed(val detail: String) : Reason

        /// The fetch failed for a likely temporary cause (rate-limited or
        /// offline).
        data class FetchTransient(
            val detail: String,
            val from: TransientSource = TransientSource.GITHUB,
        ) : Reason

        /// The signature didn't verify.
        data object SignatureInvalid : Reason

        /// Cert chain didn't anchor at Sigstore.
        data class CertificateChainInvalid(val detail: String) : Reason

        /// Signing identity wasn't in the trusted org.
        data class IdentityNotTrusted(val got: String) : Reason

        /// Signing identity was in the trusted org but not this image's
        /// build.
        data class IdentityNotThisBuild(val got: String) : Reason

        /// The signed digest didn't match the running image.
        data class DigestMismatch(val expected: String, val got: String) : Reason

        /// The attestation bundle was malformed.
        data class MalformedBundle(val detail: String) : Reason
    }

    /**
     * True only for Verified; every Unverified is false whatever its reason, transient fetch
     * failures included.
     */
    val isVerified: Boolean get() = this is Verified

    /// Short, user-facing summary of why verification failed. `null` when
    /// verified.
    val failureReason: String?
        get() = when (this) {
            is Verified -> null
            is Unverified -> when (val r = reason) {
                is Reason.FetchFailed -> "no published attestation (GitHub 404)"
                is Reason.FetchTransient ->
                    when (r.from) {
                        // `from` defaults to GITHUB, so a FetchTransient built without a source
                        // always yields this message.
                        TransientSource.GITHUB -> "couldn’t reach GitHub (rate-limited or offline)"
                        TransientSource.DOCKER_HUB -> "couldn’t reach Docker Hub (rate-limited or offline)"
                    }
                is Reason.SignatureInvalid -> "signature didn’t verify"
                is Reason.CertificateChainInvalid -> "certificate didn’t chain to Sigstore’s roots"
                is Reason.IdentityNotTrusted -> "signed by an identity outside near.ai’s org"
                is Reason.IdentityNotThisBuild -> "signed inside near.ai, but not by this image’s build"
                is Reason.DigestMismatch -> "signed digest doesn’t match the running image"
                is Reason.MalformedBundle -> "attestation bundle was malformed"
            }
        }
}
