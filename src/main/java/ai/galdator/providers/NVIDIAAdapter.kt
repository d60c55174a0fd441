package ai.galdator.providers

/**
 * NVIDIA NIM — an OpenAI-compatible model catalog. Only models that answer a
 * chat call are kept from the listing.
 */
object NVIDIAAdapter {

    fun handles(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        // The leading dot means only a full subdomain label matches, so "xapi.nvidia.com" is
        // rejected.
        return h == "integrate.api.nvidia.com" || h.endsWith(".api.nvidia.com")
    }

    /** Is this a chat model? */
    fun isChatModel(id: String): Boolean {
        if (ModelCatalog.isNonChat(id)) return false
        // `<base>-parse` slugs are not chat models.
        if (ModelCatalog.slug(id).lowercase().endsWith("-parse")) return false
        return true
    }

    suspend fun listModels(
        baseUrl: String,
        apiKey: String,
        fetch: suspend (url: String, headers: Map<String, String>, timeoutMs: Long) -> Pair<Int, ByteArray>,
    ): EndpointModelCatalog.ProbeResult {
        // Trimming the trailing slash avoids a double slash: ".../v1/" becomes ".../v1/models".
        val url = "${baseUrl.trimEnd('/')}/models"
        return when (val result = EndpointModelCatalog.fetchList(
            url, apiKey = apiKey, fetch = fetch,
            decode = { body -> EndpointModelCatalog.decode(body) },
        )) {
            is EndpointModelCatalog.Fetched.Failure ->
                EndpointModelCatalog.ProbeResult.Failed(result.kind)
            is EndpointModelCatalog.Fetched.Success -> {
                // An empty result means the endpoint lists nothing chattable.
                val models = buildModels(result.value.data)
                // An empty model list counts as a failed probe, not a connection with no models.
                if (models.isEmpty()) EndpointModelCatalog.ProbeResult.Failed(
                    EndpointModelCatalog.FailureKind.BAD_RESPONSE)
                else EndpointModelCatalog.ProbeResult.Connected(models)
            }
        }
    }

    /**
     * Chat models only, deduplicated case-insensitively, sorted by vendor then id
     * with NVIDIA's own models first.
     */
    fun buildModels(records: List<OpenAIModelsResponse.Model>): List<KnownModel> {
        val seen = HashSet<String>()
        val models = ArrayList<KnownModel>()
        for (r in records) {
            if (!isChatModel(r.id)) continue
            // The lowercased id is the dedupe key, so the first spelling seen is the one kept.
            if (!seen.add(r.id.lowercase())) continue
            models += KnownModel(
                id = r.id,
                displayName = ModelCatalog.displayName(r.id),
                vendor = ModelCatalog.vendorLabel(r.id),
                "",
                isFree = true,
                openWeights = true,
                modelPageURL = "https://build.nvidia.com/${r.id}",
            )
        }
        // The empty-string rank sorts before every lowercased vendor name, so NVIDIA models come
        // first. Ties within a vendor are ordered by id.
        return models.sortedWith(compareBy({ vendorRank(it.vendor) }, { it.id }))
    }

    /** NVIDIA's own models first, then the other vendors alphabetically. */
    private fun vendorRank(vendor: String): String =
        if (vendor == "NVIDIA") "" else vendor.lowercase()
}
