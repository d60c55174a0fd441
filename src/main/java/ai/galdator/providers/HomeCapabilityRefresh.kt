package ai.galdator.providers

/**
 * Refreshes model capabilities from the home box's Ollama listing,
 * best-effort. Runs only for HOME providers on Ollama. A probe that fails or
 * returns an empty listing reports nothing, so callers keep their last known
 * state.
 *
 * [fetchedAt] is keyed per (provider, base URL), so a provider's endpoint
 * can be re-pointed and probed again.
 */
class HomeCapabilityRefresh(
    private val list: suspend (baseUrl: String) -> List<KnownModel>? = { url ->
        (OllamaAdapter.listModels(url) as? EndpointModelCatalog.ProbeResult.Connected)?.models
    },
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val fetchedAt = HashMap<Pair<String, String>, Long>()

    /**
     * Lists models for every HOME Ollama provider not fetched within
     * [MAX_AGE_MS], and hands each non-empty listing to [adopt].
     */
    suspend fun refresh(
        providers: List<Provider>,
        kind: (Provider) -> LocalServerKind?,
        adopt: (models: List<KnownModel>, providerId: String) -> Unit,
    ) {
        providers.forEach { provider ->
            if (
                WhereLocality.of(provider) != WhereLocality.HOME ||
                kind(provider) != LocalServerKind.OLLAMA
            ) {
                return@forEach
            }
            val baseUrl = provider.openAIBaseUrl ?: return@forEach
            val key = provider.id to baseUrl
            val last = fetchedAt[key]
            // The check is strictly less-than. With last = 0, a call at 3_599_999 skips and a call
            // at 3_600_000 probes again.
            if (last != null && nowMs() - last < MAX_AGE_MS) return@forEach
            val models = list(baseUrl) ?: return@forEach
            if (models.isEmpty()) return@forEach
            // The timestamp is written only after a non-empty listing, so a failed or empty probe
            // is retried on the next call.
            fetchedAt[key] = nowMs()
            adopt(models, provider.id)
        }
    }

    /**
     * Before refusing an image for an Ollama HOME provider, probe the
     * provider's model's own capabilities once, unless a listing was fetched
     * within [MAX_AGE_MS]. Returns whether the probed model reads images.
     */
    suspend fun recheckBeforeRefusing(
        provider: Provider,
        kind: LocalServerKind?,
        show: suspend (modelName: String, baseUrl: String) -> ModelCapabilities? = { modelName, baseUrl ->
            OllamaAdapter.capabilities(modelName, baseUrl)
        },
        adopt: (models: List<KnownModel>, providerId: String) -> Unit,
    ): Boolean {
        if (WhereLocality.of(provider) != WhereLocality.HOME) return false
        // Unlike refresh, a null kind is still probed; only a known non-Ollama kind is rejected.
        if (kind != null && kind != LocalServerKind.OLLAMA) return false
        val baseUrl = provider.openAIBaseUrl ?: return false
        val last = fetchedAt[provider.id to baseUrl]
        // A recent listing is taken as authoritative, so no probe runs. This method never records
        // a time, so each call past that window probes again.
        if (last != null && nowMs() - last < MAX_AGE_MS) return false
        val capabilities = show(provider.model, baseUrl) ?: return false
        adopt(
            listOf(
                KnownModel(
                    provider.model,
                    provider.model,
                    "",
                    "",
                    capabilities = capabilities.toCapabilitySet(),
                ),
            ),
            provider.id,
        )
        return capabilities.contains(ModelCapabilities.VISION)
    }

    // 60 × 60_000 = 3_600_000 ms.
    companion object {
        /** An hour. */
        const val MAX_AGE_MS: Long = 60L * 60_000L
    }
}
