package ai.galdator.providers

/** Builds a snapshot from provider rows with the projection's defaults. */
fun ConfigSnapshot(providers: List<Provider>, selectedProviderId: String?): ConfigSnapshot =
    ProviderConfigProjection.snapshot(providers, selectedProviderId)
