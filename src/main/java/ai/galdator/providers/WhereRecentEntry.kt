package ai.galdator.providers

/**
 * One recently-used model — a (provider, model) pair.
 */
data class WhereRecentEntry(val provider: Provider, val recordedAtMs: Long) {
    /**
     * The same provider and model give the same id whatever recordedAtMs holds.
     */
    val id: String get() = "${provider.id}|${provider.model}"
    val providerID: String get() = provider.id
    val modelID: String get() = provider.model
    val locality: WhereLocality get() = WhereLocality.of(provider)
    /** The row's text: the model as the picker names it. */
    val title: String get() = WhereProviderPresentation.modelLabel(provider)
}
