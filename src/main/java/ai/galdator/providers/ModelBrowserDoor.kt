package ai.galdator.providers

/**
 * Model-choosing step of a provider door: a model picked from a browsable
 * [models] list *and/or* a free-text box that takes any model id
 * ([allowsCustomID]), plus optional live-listing and offers loaders.
 */
data class ModelBrowserDoor(
    val models: List<KnownModel> = emptyList(),
    val liveLoader: (suspend () -> List<KnownModel>?)? = null,
    val showsConfidentialityTags: Boolean = false,
    val allowsCustomID: Boolean = false,
    val offersLoader: (suspend (modelID: String) -> List<ModelOffer>)? = null,
) {
    /**
     * In browsing, allowsCustomID is always the negation of showsConfidentialityTags, so exactly
     * one of the two is on for any provider.
     */
    companion object {
        /**
         * Model browser for an ordinary provider: browse catalog, live
         * listing, and provider-offers lookup. Custom ids are allowed only
         * where confidentiality tags are not shown.
         */
        fun browsing(
            provider: Provider,
            apiKey: String,
            homeKind: LocalServerKind?,
            store: LiveCatalogStore,
            onFailure: (String) -> Unit = {},
        ): ModelBrowserDoor = ModelBrowserDoor(
            models = WhereProviderPresentation.browseModels(provider, apiKey, store),
            liveLoader = WhereProviderPresentation.liveModelsLoader(
                provider, apiKey, homeKind, store, onFailure = onFailure),
            showsConfidentialityTags = WhereProviderPresentation.showsConfidentialityTags(provider),
            allowsCustomID = !WhereProviderPresentation.showsConfidentialityTags(provider),
            offersLoader = WhereProviderPresentation.offersLoader(
                provider, apiKey, EndpointModelCatalog::liveFetch),
        )

        /**
         * Model browser for end-to-end-encrypted models only: whatever is
         * already cached for the connected key, then [refresh]'s live
         * fetch filtered the same way (an empty result counts as none).
         * A `null` [refresh] skips the live layer entirely.
         */
        fun encryptedPicker(
            provider: Provider,
            apiKey: String,
            store: LiveCatalogStore,
            refresh: (suspend () -> List<KnownModel>?)? = null,
        ): ModelBrowserDoor {
            // Read from the cached store only, so the picker has choices before any live fetch
            // runs.
            val immediate = NearAIModelCatalog.encryptedChoices(store.models(provider, apiKey))
            // Free-text ids and offers are disabled, so only models that pass encryptedChoices can
            // be picked.
            return ModelBrowserDoor(
                models = immediate,
                liveLoader = refresh?.let { fetch ->
                    {
                        // A null fetch result stays null without filtering; a list left empty
                        // after filtering also becomes null.
                        fetch()?.let(NearAIModelCatalog::encryptedChoices)?.takeIf { it.isNotEmpty() }
                    }
                },
                showsConfidentialityTags = true,
                allowsCustomID = false,
                offersLoader = null,
            )
        }
    }
}
