package ai.galdator.confidential

// The result of a TDX remote attestation verification.
class TdxVerificationResult(
    val measurements: TdxMeasurements,
    val signatureValid: Boolean,
    val certChainValid: Boolean,
    val certChainError: String?,
    val quote: TdxQuote? = null,
) {
    // Whether both the signature and the cert chain are valid.
    val isVerified: Boolean
        get() = signatureValid && certChainValid
}
