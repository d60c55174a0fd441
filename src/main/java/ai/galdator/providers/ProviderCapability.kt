package ai.galdator.providers

// What a provider can do.
enum class ProviderCapability {
    ATTESTATION,
    END_TO_END_ENCRYPTION,
    BUILT_IN_GROUNDING,
    MODEL_BROWSING,
}
