package ai.galdator.providers

import java.net.URI

/**
 * Presentation helpers for the provider picker rows and the place a chat
 * files itself under.
 */
object WhereProviderPresentation {

    /**
     * The selected model's name as display text: a local curated model's
     * [LocalModelCatalog] name, a known cloud model's [ModelCatalog] title,
     * else the lowercased tail of the model id (or the provider name when the
     * id has no tail).
     */
    fun modelLabel(forProvider: Provider): String {
        val localModelID = forProvider.localModelID
        if (localModelID != null) {
            val model = LocalModelCatalog.model(localModelID)
            if (model != null) {
                // Prefer the provider's own name when it extends the model's display name.
                return (forProvider.name.takeIf { it.startsWith(model.displayName) }
                    ?: model.displayName).lowercase()
            }
        }
        // A known cloud model's title wins over the id tail; a null title falls through.
        ModelCatalog.titleLabel(forProvider.model, canonicalName(forProvider))
            ?.let { return it }
        // A curated provider's custom model id: its tail is the name.
        val modelTail = forProvider.model.substringAfterLast('/')
        // Tail after the last '/', or the whole id when it has none: "org/Model-X" gives
        // "model-x". An id ending in '/' falls back to the provider name.
        return modelTail.ifEmpty { forProvider.name }.lowercase()
    }

    /** Picker caption for a preset: curated copy for the built-in presets, else the preset's description. */
    fun presetCaption(forPreset: Provider): String = when (forPreset.id) {
        Provider.nearAI.id -> "open models in secure enclaves, checked on your phone"
        Provider.grok.id -> "xai's models, 2m context, live web and x"
        Provider.fireworks.id -> "fast, low-cost open models \u2014 large catalog"
        Provider.openRouter.id -> "most comprehensive collection of models"
        Provider.nvidia.id -> "free, rate limited to 40 requests per minute"
        Provider.braveAnswers.id -> "cited answers and strong privacy from an independent index"
        else -> forPreset.presetDescription.orEmpty()
    }

    /** The row's leading symbol, by where the provider runs. */
    fun systemImage(forProvider: Provider): String = WhereLocality.of(forProvider).systemImage

    /** Only NEAR AI rows show confidentiality tags. */
    fun showsConfidentialityTags(forProvider: Provider): Boolean = forProvider.isNearAI

    /** Joins caption and trailing with " · ", using only the parts present; null when both are absent. */
    fun metadataRun(caption: String?, trailing: String?): String? = when {
        // For example, ("free", "128k") gives "free · 128k".
        caption != null && trailing != null -> "$caption · $trailing"
        caption != null -> caption
        trailing != null -> trailing
        else -> null
    }

    /** The bare catalog name. */
    fun canonicalName(forProvider: Provider): String = forProvider.canonicalName

    /** The row's lowercase attribute line: the local model's blurb, from [LocalModelCatalog]. */
    fun modelDescription(forProvider: Provider): String? {
        val localModelID = forProvider.localModelID ?: return null
        val model = LocalModelCatalog.model(localModelID) ?: return null
        return model.blurb.lowercase()
    }

    /** Models to browse: the fixed answer model for answer services, else the store's list. */
    fun browseModels(forProvider: Provider, apiKey: String, store: LiveCatalogStore): List<KnownModel> {
        // Answer services skip the store; the key and store go unused.
        if (forProvider.isFixedAnswerService) {
            return listOf(KnownModel.braveAnswersModel)
        }
        return store.models(forProvider, apiKey)
    }

    /** Loads a model's offers; only OpenRouter catalogs provide them. */
    fun offersLoader(
        provider: Provider,
        apiKey: String,
        fetch: suspend (String, Map<String, String>, Long) -> Pair<Int, ByteArray>,
    ): (suspend (String) -> List<ModelOffer>)? {
        val base = provider.openAIBaseUrl ?: return null
        // A loader needs both a base URL and an OpenRouter cloud catalog; anything else gets null.
        if (liveCatalogSource(provider) != EndpointModelCatalog.Source.OPEN_ROUTER) return null
        val header = provider.authHeaderName
        return { OpenRouterAdapter.listOffers(it, base, apiKey, header, fetch) }
    }

    /** The live catalog behind a cloud provider's base URL host, if any. */
    fun liveCatalogSource(
        forProvider: Provider,
    ): EndpointModelCatalog.Source? {
        // Phone and home providers never get a live catalog, whatever their base URL host.
        if (WhereLocality.of(forProvider) != WhereLocality.CLOUD) return null
        val host = forProvider.openAIBaseUrl
            ?.let { runCatching { URI(it).host }.getOrNull() }
        return host?.let { EndpointModelCatalog.Source.resolve(it) }
    }

    /**
     * Phone providers get no chip. Elsewhere the chip reuses placeCaption, except where that would
     * append an encryption note.
     */
    fun chipPlace(forProvider: Provider): String? = when (WhereLocality.of(forProvider)) {
        WhereLocality.PHONE -> null
        WhereLocality.HOME -> placeCaption(forProvider)
        WhereLocality.CLOUD -> when {
            // Encrypted and NEAR AI providers show just their name.
            forProvider.claimsEndToEndEncryption || forProvider.isNearAI ->
                canonicalName(forProvider)
            else -> placeCaption(forProvider)
        }
    }

    /**
     * Where chats on this provider are filed: this device, your endpoint's
     * host, or the provider's name for whatever hosts it.
     */
    fun placeCaption(forProvider: Provider): String {
        val locality = WhereLocality.of(forProvider)
        when (locality) {
            WhereLocality.PHONE -> return "on this device"
            WhereLocality.HOME -> {
                val endpoint = forProvider.endpoint
                    .removeSuffix("/chat/completions")
                // Only endpoints with a scheme are parsed for a host. Without one, or with an
                // empty host, the caption is the provider name.
                val host = endpoint.takeIf { it.contains("://") }
                    ?.let { Provider.hostOf(it) }
                    ?.takeIf(String::isNotEmpty)
                return if (host != null)
                    HostLabel.friendly(host).lowercase()
                else forProvider.name.lowercase()
            }
            WhereLocality.CLOUD -> {
                // Single-turn grounded answer services are captioned by what they do.
                if (forProvider.answersSingleTurnOnly && forProvider.hasBuiltInGrounding) {
                    return "single turn q&a, fast built-in search"
                }
                val canonicalName = canonicalName(forProvider)
                return when {
                    forProvider.claimsEndToEndEncryption -> "$canonicalName · end-to-end encrypted"
                    forProvider.isNearAI -> "$canonicalName · not end-to-end encrypted"
                    else -> canonicalName
                }
            }
        }
    }
}
