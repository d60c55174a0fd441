package ai.galdator.providers

/** The tiers of trust galdator surfaces. */
enum class TrustLabel {
    /** Inference on this device. */
    LOCAL,
    /** Protected in transit only; the host can read it. */
    TLS_ONLY,
    /** The host is confidential-compute attested. */
    ATTESTED;
}
