/*
 * Decides what the "where" screen shows from a snapshot of providers, network state, home-server
 * info and credential lookups: which rows appear, which models can be downloaded or browsed, the
 * row captions and labels, and what deleting a row does. Every input is a constructor value or
 * lambda, and each property is recomputed on every read, so the policy keeps no state of its own.
 * Rows pass through filteredProviders first, and pullableProviders and browseableProviders narrow
 * that list further. getSectionIsEmpty in turn depends on both downloadableModels and
 * browseableProviders.
 */
package ai.galdator.providers

class WhereGetPolicy(
    val filter: WhereLocality?,
    val providers: List<Provider>,
    val networkSatisfied: Boolean,
    val home: Map<String, HomeInfo>,
    val credentialFor: (Provider) -> String,
    val credentialForEndpoint: (String) -> String,
    val catalogCount: (Provider) -> Int? = { null },
    val catalog: List<LocalModel> = LocalModelCatalog.all,
    val deviceFileMissing: (LocalModel) -> Boolean = { false },
    val keyPresent: ((Provider) -> Boolean)? = null,
) {
    enum class RowDestruction { DELETE_LOCAL_WEIGHTS, DELETE_FROM_SERVER, UNEQUIP_CLOUD, NONE }

    data class HomeInfo(val kind: LocalServerKind, val modelCount: Int? = null, val warm: Set<String> = emptySet())

    val filteredProviders: List<Provider>
        get() {
            var list = providers
            list =
                if (!networkSatisfied) list.filter { WhereLocality.of(it) == WhereLocality.PHONE } else list
            // Without network only on-device providers are shown, whatever the filter.
            if (networkSatisfied) {
                // With network, a null filter keeps every provider, while a set filter keeps only
                // that locality, so CLOUD drops both phone and home rows.
                filter?.let { value -> list = list.filter { WhereLocality.of(it) == value } }
            }
            return list
        }

    val downloadableModels: List<LocalModel>
        get() {
            val installed = providers.mapNotNull { it.localModelID }.toSet()
            return catalog.filter { m ->
                if (m.id !in installed) return@filter true
                deviceFileMissing(m)
            }
        }

    val recommendedDownload: LocalModel?
        get() {
            // Only the first catalog entry is ever considered as the recommendation.
            val rec = catalog.firstOrNull() ?: return null
            for (p in providers) {
                // The first provider that references it decides: the model is returned only if its
                // file is missing, otherwise null.
                if (p.localModelID == rec.id) return if (deviceFileMissing(rec)) rec else null
            }
            return rec
        }

    val getSectionIsEmpty: Boolean
        get() = filter == WhereLocality.PHONE && downloadableModels.isEmpty() && browseableProviders.isEmpty()

    val pullableProviders: List<Provider>
        get() = filteredProviders.filter { home[it.id]?.kind == LocalServerKind.OLLAMA }

    val browseableProviders: List<Provider>
        get() = filteredProviders.filter { canBrowse(it) }

    fun presetTrailingText(provider: Provider, keyed: Boolean): String? =
        if (!keyed) "add key" else catalogCount(provider)?.toString()

    fun canDeleteFromServer(provider: Provider): Boolean {
        if (WhereLocality.of(provider) != WhereLocality.HOME) return false
        return home[provider.id]?.kind == LocalServerKind.OLLAMA
    }

    fun hasKey(provider: Provider): Boolean {
        if (!provider.requiresAPIKey) return true

        // When keyPresent is supplied, it alone decides and the credential lookups below are never
        // called.
        keyPresent?.let { return it(provider) }

        // A blank or whitespace-only credential counts as no key, and the endpoint lookup is the
        // fallback when the per-provider one is blank.
        if (credentialFor(provider).trim().isNotEmpty()) return true

        return credentialForEndpoint(provider.endpoint).trim().isNotEmpty()
    }

    fun canBrowse(provider: Provider): Boolean {
        if (WhereLocality.of(provider) == WhereLocality.HOME) return false
        if (provider.isFixedAnswerService) return false
        if (!hasKey(provider)) return false
        val source = WhereProviderPresentation.liveCatalogSource(provider)
        // && binds tighter than ||, so browsing is allowed when the provider supports it, or when
        // a live catalog source exists and is not GENERIC.
        return provider.supportsModelBrowsing || source != null && source != EndpointModelCatalog.Source.GENERIC
    }

    val addProviderLabel: String
        get() = when (filter) {
            WhereLocality.HOME -> "connect a computer"
            WhereLocality.CLOUD -> "add a cloud key"
            else -> "add a provider"
        }

    val addProviderGlyph: String
        get() = when (filter) {
            WhereLocality.HOME -> WhereLocality.HOME.systemImage
            WhereLocality.CLOUD -> "key"
            else -> "plus"
        }

    val addProviderCaption: String?
        get() = when (filter) {
            WhereLocality.HOME -> "ollama, lm studio, or any openai-compatible server"
            WhereLocality.CLOUD -> "configures an api key for any provider"
            else -> null
        }

    fun browseName(forProvider: Provider): String {
        // The server kind's display name, when known, takes precedence over the lowercased
        // provider name.
        home[forProvider.id]?.kind?.displayName?.let { return it }
        return forProvider.name.lowercase()
    }

    fun browseCaption(forProvider: Provider): String {
        // A server-reported count wins over catalogCount, and only exactly 1 is singular, so 0
        // reads "0 models on this server".
        home[forProvider.id]?.modelCount?.let { n ->
            return if (n == 1) "1 model on this server" else "$n models on this server"
        }
        val n = catalogCount(forProvider)
        if (n != null) {
            return if (n == 1) "1 model on this setup" else "$n models on this setup"
        }
        return "equip another model on this setup"
    }

    val emptyTitle: String
        get() = when (filter) {
            null -> "no setups yet"
            WhereLocality.HOME -> "no computers connected"
            WhereLocality.CLOUD -> "no cloud keys"
            WhereLocality.PHONE -> "nothing downloaded"
        }

    val emptyGlyph: String
        get() = filter?.systemImage ?: "arrow.triangle.branch"

    fun emptyDescription(openToGet: Boolean): String = when (filter) {
        null -> if (openToGet) {
            "download a model to this phone, connect a computer, or add a cloud key in get below."
        } else {
            "download a model to this phone, connect a computer, or add a cloud key below."
        }
        WhereLocality.HOME -> "point galdator at ollama on your laptop or home server."
        WhereLocality.CLOUD -> "add a key to use a hosted model."
        WhereLocality.PHONE -> "download a model below to run it here — no key, no network."
    }

    fun isCustom(provider: Provider): Boolean {
        val presets = Provider.presets
        if (presets.isEmpty()) return true
        return presets.none { it.sameEndpoint(provider) }
    }

    fun readyCaption(forProvider: Provider): String? {
        if (filter == WhereLocality.PHONE) {
            WhereProviderPresentation.modelDescription(forProvider)?.let { return it }
        }
        if (WhereLocality.of(forProvider) == WhereLocality.HOME) {
            val kind = home[forProvider.id]?.kind
                ?: return WhereProviderPresentation.placeCaption(forProvider)
            // A known kind with no display name falls back to the place caption, adding a
            // reachability note when the server reported no model count.
            val product = kind.displayName ?: return WhereProviderPresentation.placeCaption(forProvider).let { base ->
                val couldnt = home[forProvider.id]?.modelCount == null
                if (couldnt) "$base · couldn't reach this server" else base
            }
            // Ids go into a set, so duplicate home providers count as one server.
            val servers = providers.filter { WhereLocality.of(it) == WhereLocality.HOME }.map { it.id }.toSet()
            // Under the HOME filter with fewer than two distinct servers, the product name adds
            // nothing, so no caption is shown.
            if (filter == WhereLocality.HOME && servers.size < 2) return null
            return product
        }
        val base = WhereProviderPresentation.placeCaption(forProvider)
        // The encryption note is added only when the caption is just the canonical name, so a
        // customised caption is left as it is.
        if (!forProvider.claimsEndToEndEncryption && !forProvider.isFixedAnswerService
            && base == WhereProviderPresentation.canonicalName(forProvider)
        ) {
            return "$base · not end-to-end encrypted"
        }
        return base
    }

    fun isWarm(provider: Provider, modelID: String): Boolean? {
        // Null means the warmth is unknown: a non-home provider, a server with no recorded info,
        // or an UNKNOWN kind.
        if (WhereLocality.of(provider) != WhereLocality.HOME) return null
        val info = home[provider.id] ?: return null
        if (info.kind == LocalServerKind.UNKNOWN) return null
        return modelID in info.warm
    }

    fun captionWarns(provider: Provider, missingDownload: Boolean, pullFailed: Boolean): Boolean =
        missingDownload || pullFailed

    fun getFooter(openToGet: Boolean, memoryFigure: String?): String {
        if (openToGet) return "start here — add a key or connect a computer, then pick it under your setups."
        return when (filter) {
            WhereLocality.PHONE ->
                if (memoryFigure == null) "" else "$memoryFigure of memory free — memory, not storage, decides what can run."
            else -> ""
        }
    }

    // Order matters: on-device providers come first, then Ollama home servers; any other home
    // provider with two or more equipped models gets NONE, while one with zero or one equipped
    // model falls through to UNEQUIP_CLOUD like cloud providers.
    fun destruction(forProvider: Provider): RowDestruction = when {
        forProvider.isLocal -> RowDestruction.DELETE_LOCAL_WEIGHTS
        canDeleteFromServer(forProvider) -> RowDestruction.DELETE_FROM_SERVER
        WhereLocality.of(forProvider) == WhereLocality.HOME && forProvider.equipped.size > 1 ->
            RowDestruction.NONE
        else -> RowDestruction.UNEQUIP_CLOUD
    }

    fun showsFirstRun(loadFailed: Boolean, recommended: LocalModel?): Boolean =
        providers.isEmpty() && filter == null && !loadFailed && networkSatisfied && recommended != null

    companion object {
        fun recommendedPhoneModel(catalog: List<LocalModel>, totalBytes: Long): LocalModel? {
            val top = catalog.firstOrNull() ?: return null
            // A top model below the memory floor for totalBytes yields null; no smaller catalog
            // entry is tried.
            return if (LocalMemory.belowFloor(top, totalBytes)) null else top
        }
    }
}
