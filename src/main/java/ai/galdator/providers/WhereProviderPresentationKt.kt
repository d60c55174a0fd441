@file:JvmName("WhereProviderPresentationKt")

package ai.galdator.providers

/** Builds a loader for the provider's live model list, or null when it has none. */
fun WhereProviderPresentation.liveModelsLoader(
    provider: Provider,
    apiKey: String,
    homeKind: LocalServerKind?,
    store: LiveCatalogStore,
    ollama: suspend (String) -> EndpointModelCatalog.ProbeResult = {
        OllamaAdapter.listModels(it)
    },
    onFailure: (String) -> Unit = {},
): (suspend () -> List<KnownModel>?)? {
    // No base URL means no loader, even for a home Ollama server.
    val base = provider.openAIBaseUrl ?: return null
    // Cloud catalogs refresh through the store; a missing list is reported.
    liveCatalogSource(provider)?.let { source ->
        return {
            store.refresh(provider, apiKey, 3_600_000L)
                ?: null.also {
                    onFailure("$source $base → no list")
                }
        }
    }
    // Home Ollama servers list their models directly.
    if (WhereLocality.of(provider) == WhereLocality.HOME &&
        homeKind == LocalServerKind.OLLAMA
    ) {
        // Any probe result other than Connected yields null without calling onFailure.
        return { (ollama(base) as? EndpointModelCatalog.ProbeResult.Connected)?.models }
    }
    return null
}
