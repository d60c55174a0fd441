package ai.galdator.confidential

/**
 * The outcome of verifying one response's signature. There's no
 * "not checking" state: either a response verified against its attested enclave key, or it didn't —
 * [Unverified] names which check failed.
 */
public sealed interface ResponseVerification {
    /**
     * Carries the signing address the response's signature was verified against.
     */
    public data class Verified(public val signingAddress: String) : ResponseVerification
    /**
     * An unverified response always carries a reason. Because the interface is sealed, a when over
     * Verified and Unverified is exhaustive with no third case.
     */
    public data class Unverified(public val reason: UnverifiedReason) : ResponseVerification

    /** Why a response went unverified — which signature check failed. */
    public sealed interface UnverifiedReason {
        /** No signature was available, so there was nothing to verify against. */
        public object SignatureUnavailable : UnverifiedReason
        /** The gateway's advertised signing address can't be used to verify, so only the gateway is trusted. */
        public data class GatewayTrustOnly(public val signingAddress: String) : UnverifiedReason
        /** The entry's recovered signer doesn't match the listed enclave that served it. */
        public data class SignatureMismatch(public val expected: String, public val got: String) : UnverifiedReason
        /** This enclave's attestation didn't verify cleanly, so its signatures can't be trusted. */
        public data class SignerUnattested(public val signingAddress: String) : UnverifiedReason
        /** Fetching the signature failed. */
        public data class FetchFailed(public val error: Throwable) : UnverifiedReason
        /** Response bytes no longer match what was signed. */
        public data class ContentMismatch(public val detail: String) : UnverifiedReason
    }
}
