package ai.galdator.providers

import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * State, validation and actions behind the add/edit provider sheet.
 */
class AddEditProviderModel(
    val mode: Mode,
    val scope: Scope = Scope.FULL,
    val keyOverride: String? = null,
    val startsCustom: Boolean = false,
    val customStart: CustomStart = CustomStart.COMPUTER,
    val initialPreset: Provider? = null,
) {

    /** Persistence the screen wires in. */
    interface Store {
        val providers: List<Provider>
        var currentProviderID: String?
        fun addProvider(provider: Provider): String
        fun updateProvider(provider: Provider)
        fun removeProvider(provider: Provider)
        fun credential(provider: Provider): String?
        fun credential(endpoint: String): String?
        fun setCredential(apiKey: String, providerID: String)
    }

    sealed interface Mode {
        data object Add : Mode
        data class Edit(val provider: Provider) : Mode
    }

    enum class Scope {
        FULL,
        SERVER_AND_KEY,
    }

    enum class CustomStart(val title: String, val defaultScheme: EndpointScheme) {
        COMPUTER("connect a computer", EndpointScheme.HTTP),
        CLOUD_KEY("add a cloud key", EndpointScheme.HTTPS),
    }

    data class EndpointSuggestion(val scheme: EndpointScheme, val hostPath: String) {
        val id: String get() = hostPath
    }

    enum class AuthRequirement {
        UNKNOWN,
        NEEDED,
    }

    var store: Store? = null

    /** Haptics stay in the UI; the model only says what happened. */
    var onPlayHaptic: (() -> Unit)? = null

    // ---- Field state ------------------------------------------------------------------

    var name = ""
    var autoLabel = ""
    var scheme = EndpointScheme.HTTPS
    var endpointHost = ""
    var model = ""
    var apiKey: String = ""
        set(value) {
            field = value
            // Typing a non-blank key clears the "enter your key" error raised by save.
            if (value.isNotBlank()) keyFieldError = null
        }
    var showAPIKey = false
    var keyFieldError: String? = null
    var keyFocusRequest = 0
    var selectedPresetName = ""

    /** An explicit header for the key; empty means the default. */
    var authHeaderName = ""
    /** Whether this provider serves a browsable model catalog ("show all"). */
    var supportsModelBrowsing = false
    /** Extra request parameters, kept as ordered pairs. */
    var extraParamsList: List<Pair<String, String>> = emptyList()
    /** The preset's message cap. */
    var maxMessages: Int? = null
    /** The preset's grounding flag. */
    var hasBuiltInGrounding = false
    var omitSystemPrompt = false

    /** API-key drafts typed this session, re-offered when flipping between presets. */
    val typedKeys = HashMap<String, String>()

    var keySaveError: String? = null

    val isOllama: Boolean get() = localKind == LocalServerKind.OLLAMA

    // ---- Derived values ----------------------------------------------------------------

    val editingProvider: Provider? get() = (mode as? Mode.Edit)?.provider
    val editingProviderID: String? get() = editingProvider?.id
    val isEditing: Boolean get() = editingProviderID != null

    /** The scheme plus the typed host/path. */
    val fullEndpoint: String
        get() {
            val host = endpointHost.trim()
            // A blank host gives "", never a bare scheme prefix, so fullEndpointURL is null.
            if (host.isEmpty()) return ""
            return scheme.prefix + host
        }

    val fullEndpointURL: URI? get() {
        val endpoint = fullEndpoint
        if (endpoint.isEmpty()) return null
        val uri = runCatching { URI(endpoint) }.getOrNull()
        // Some strings parse as a URI but have no server host, such as a registry-based authority.
        // These count as no endpoint, so isValid fails and no probe runs.
        return if (uri != null && uri.host != null) uri else null
    }

    private val fullEndpointHost: String? get() = fullEndpointURL?.host?.lowercase()

    /**
     * The endpoint without a pasted `/chat/completions` or trailing slashes; a bare host
     * gets `/v1`.
     */
    val normalisedBase: String? get() {
        val url = fullEndpointURL ?: return null
        var base = url.toString()
        if (base.endsWith("/chat/completions")) base = base.removeSuffix("/chat/completions")
        while (base.endsWith("/")) base = base.dropLast(1)
        // If the trimmed string no longer parses, the path is treated as present, so no "/v1" is
        // added.
        val pathEmpty = runCatching { URI(base).path.isNullOrEmpty() }.getOrDefault(false)
        return if (pathEmpty) "$base/v1" else base
    }

    val probeBaseURL: String? get() = normalisedBase

    /** Whether the host is in a private range. */
    val isSelfHosted: Boolean
        get() {
            val host = fullEndpointHost ?: return false
            return Provider.isPrivateHost(host)
        }

    val isValid: Boolean
        get() = name.isNotBlank() && endpointHost.isNotBlank() && fullEndpointURL != null && model.isNotBlank()

    val awaitingFirstModel: Boolean
        get() = scope == Scope.SERVER_AND_KEY && !isEditing && fullEndpointURL != null && model.isBlank()

    /**
     * This is an exact string match against the untrimmed host, unlike matchedCloudPreset, which
     * compares match keys.
     */
    val browsablePreset: Provider? get() = Provider.presets.firstOrNull { it.endpoint == scheme.prefix + endpointHost }

    /** No key entered, and the endpoint is known to need one. */
    val probeBlockedOnMissingKey: Boolean
        get() {
            if (apiKey.trim().isNotEmpty()) return false
            if (authRequirement == AuthRequirement.NEEDED) return true
            val host = fullEndpointHost ?: return false
            return ProviderPresets.modelListRequiresKeyHosts.contains(host)
        }

    val endpointSuggestions: List<EndpointSuggestion>
        get() {
            val query = endpointHost.trim().lowercase()
            if (query.isEmpty()) return emptyList()
            val seen = mutableSetOf<String>()
            val suggestions = mutableListOf<EndpointSuggestion>()
            for (provider in store?.providers.orEmpty()) {
                // The provider being edited is never suggested to itself.
                if (provider.id == editingProviderID) continue
                val (schemeValue, hostPath) = EndpointScheme.split(provider.endpoint)
                val key = hostPath.lowercase()
                // Matching is case-insensitive. An exact match with the query is left out, since
                // it adds nothing. The first provider with a given host/path wins, so ids stay
                // unique.
                if (key.contains(query) && key != query && seen.add(key)) {
                    suggestions.add(EndpointSuggestion(schemeValue, hostPath))
                }
            }
            // At most four suggestions, in store order.
            return suggestions.take(4)
        }

    /**
     * A match by endpoint wins. The picked preset name is only a fallback when the endpoint
     * matches no preset.
     */
    val matchedCloudPreset: Provider?
        get() = Provider.presets.firstOrNull { Provider.presetMatchKey(it.endpoint) == Provider.presetMatchKey(fullEndpoint) }
            ?: Provider.presets.firstOrNull { it.name == selectedPresetName }

    /** Where someone goes to create a key for what they picked; null for local servers. */
    val providerConsoleURL: String? get() = matchedCloudPreset?.signupURL

    /**
     * Falls back to the typed name, then to the word "provider", so the key error message always
     * names something.
     */
    val consoleDisplayName: String get() = matchedCloudPreset?.name ?: name.ifEmpty { "provider" }

    val apiKeyPlaceholder: String
        get() = if (authRequirement == AuthRequirement.NEEDED || missingRequiredKey) {
            "api key — required"
        } else {
            "api key"
        }

    val requiresAPIKey: Boolean
        get() = apiKey.isNotBlank() || authRequirement == AuthRequirement.NEEDED || !isSelfHosted

    /** A key is needed but none is entered. */
    val missingRequiredKey: Boolean get() = requiresAPIKey && apiKey.isBlank()

    val showKeyField: Boolean
        get() = apiKey.isNotEmpty() || authRequirement == AuthRequirement.NEEDED || (fullEndpointURL != null && !isSelfHosted)

    val keyDestinationClause: String
        get() {
            val host = fullEndpointHost ?: return ""
            // An empty parsed host gives no clause rather than "sent only to ".
            if (host.isEmpty()) return ""
            return " — and sent only to $host"
        }

    val fixedModelID: String? get() = (Provider.presets.firstOrNull {
        Provider.presetMatchKey(it.endpoint) == Provider.presetMatchKey(fullEndpoint)
    }?.defaultModelRule as? ModelDefaultRule.Fixed)?.id

    /** The models worth naming up front — the selected one, or the top three. */
    val recommendedModels: List<KnownModel>
        get() {
            val rule = browsablePreset?.defaultModelRule
            // A preset with a default rule shows at most one model, the selected one, and nothing
            // if the server did not list it.
            if (rule != null) {
                // Only the selected model, and only when the server lists it.
                val recommended = fetchedModels.firstOrNull { it.id == model }
                return recommended?.let { listOf(it) } ?: emptyList()
            }
            return fetchedModels.take(3)
        }

    /** The model this preset's default rule picks from the fetched models. */
    val recommendedModelID: String?
        get() = browsablePreset?.let { it.defaultModelRule?.resolve(fetchedModels) }

    /** Confidentiality tiers are shown inline for NEAR AI hosts. */
    val showsInlineTiers: Boolean get() = Provider.isNearAIHost(fullEndpointHost)

    /**
     * Tiers are looked up only for NEAR AI hosts. Everywhere else they are null, so tier filters
     * see no tier.
     */
    internal fun tierOf(m: KnownModel): NearAIModelCatalog.Confidentiality? =
        if (showsInlineTiers) NearAIModelCatalog.confidentiality(m.id) else null

    /**
     * What to show: the recommended few, or the whole catalog when asked; filters narrow both.
     */
    fun shownModels(showAll: Boolean, filters: Set<ModelBrowserQuery.Filter>): List<KnownModel> {
        if (filters.isEmpty()) return if (showAll) fetchedModels else recommendedModels
        val matching = fetchedModels.filter { ModelBrowserListing.satisfies(it, filters, ::tierOf) }
        if (showAll) return matching
        val picked = recommendedModels.filter { matching.contains(it) }
        // Recommended models come first and duplicates are dropped. For example, with picked [a]
        // and matching [b, a, c, d], the result is [a, b, c].
        return (picked + matching).distinct().take(3)
    }

    /** Browsable model count, filter-aware. */
    fun modelCount(filters: Set<ModelBrowserQuery.Filter>): Int = if (filters.isEmpty()) {
        fetchedModels.size
    } else {
        fetchedModels.count { ModelBrowserListing.satisfies(it, filters, ::tierOf) }
    }

    // ---- Actions ---------------------------------------------------------------------------

    fun failureMessage(kind: EndpointModelCatalog.FailureKind) = EndpointProbe.failureMessage(kind)

    fun autofillPlaceLabel() {
        val nextLabel = PlaceLabel.proposed(name, autoLabel, selectedPresetName, fullEndpointURL?.host)
        if (nextLabel != null) {
            name = nextLabel
            autoLabel = nextLabel
        }
    }


    // ---- Inputs mirrored from the screen (field edits + context) ------------------------------

    var loadedModel = ""                 // the edited provider's saved model
    var authRequirement = AuthRequirement.UNKNOWN

    // ---- Probe state machine ------------------------------------------------------------------

    sealed interface ConnState {
        data object Idle : ConnState
        data object Testing : ConnState
        data object Connected : ConnState
        data class Failed(val kind: EndpointModelCatalog.FailureKind) : ConnState
    }

    /** What the probe UI renders. Transitions go through the animatable seams below. */
    var conn: ConnState = ConnState.Idle

    /** Live fetch results that have not necessarily been committed. */
    var fetchedModels: List<KnownModel> = emptyList()

    /** What is serving this endpoint right now, if the server says so. */
    var localKind = LocalServerKind.UNKNOWN

    /** A model the user asked to remove and has not yet confirmed. */
    var pendingDelete: KnownModel? = null

    /** Models the server reports as loaded into memory right now. */
    var loadedModelIDs: Set<String> = emptySet()

    var modelDeleteError: String? = null

    private var probeRun = 0
    var hasProbed = false
    /** The setup parked while no preset is selected, restored when returning to none. */
    private var savedNoneName = ""
    private var savedNoneEndpoint = ""
    private var savedNoneModel = ""
    private var savedNoneAPIKey = ""

    // ---- Wired seams ---------------------------------------------------------------------------
    // The screen can replace each of these; probing defaults to the live catalog.

    /** Runs a mutation, animated if the screen wants. Runs it directly by default. */
    var onAnimatedChange: (() -> Unit) -> Unit = { it() }
    /** Move focus off the endpoint field. */
    var onDismissEndpointFocus: (() -> Unit)? = null
    /** Probe the live endpoint. */
    var probeCatalog: EndpointProbe.Catalog = liveCatalog()
    /** Remove a model from the server. */
    var deleteModelFromServer: suspend (modelID: String, endpoint: String) -> Unit =
        { modelID, endpoint -> ai.galdator.providers.deleteModelFromServer(endpoint, modelID) }
    /** The catalog store fed on save. */
    var catalogStore: LiveCatalogStore? = null

    // ---- Probe ---------------------------------------------------------------------------------

    /** Discover the server, shape the view, and prove the key — all from one call. */
    suspend fun probe(select: String? = null, userInitiated: Boolean = false) {
        // With no parseable endpoint, nothing is probed and conn and hasProbed stay as they are.
        val base = probeBaseURL ?: return
        // Each probe takes a new run number and captures the key it was started with. A result may
        // commit only while it is the newest run and the base URL and key still match (see
        // probeCurrent).
        val run = ++probeRun
        val key = apiKey
        // The finally block also runs on cancellation or a thrown probe error, so hasProbed is set
        // only when this run is still current.
        try {
        val preset = Provider.presets.firstOrNull { Provider.presetMatchKey(it.endpoint) == Provider.presetMatchKey(fullEndpoint) }
        val request = EndpointProbe.Request(
            base,
            fullEndpointURL?.host,
            apiKey,
            authHeaderName.ifEmpty { null },
            isSelfHosted,
            localKind,
            model,
            select,
            userInitiated,
            fetchedModels,
            preset?.defaultModelRule,
            preset?.keyValidationEndpoint,
        )
        // Only a probe that goes to the network shows the testing state.
        if (EndpointProbe.needsNetwork(request)) onAnimatedChange { conn = ConnState.Testing }
        // Network and store access go through probeCatalog, so the screen can substitute a fake.
        val result = EndpointProbe.run(request, probeCatalog)
        // A stale result is dropped. If this is still the newest run but the endpoint or key
        // changed underneath it, the Testing spinner is cleared so it does not stay stuck.
        if (probeCurrent(run, base, key)) onAnimatedChange { applyProbe(result) }
        else if (run == probeRun && conn == ConnState.Testing) onAnimatedChange { conn = ConnState.Idle }
        } finally {
            // A probe superseded by a newer one must not mark itself conclusive.
            if (probeCurrent(run, base, key)) hasProbed = true
        }
    }

    /** Whether the probe that is still running may commit: nothing newer has started, and neither
     *  the endpoint nor the key has changed underneath it. */
    private fun probeCurrent(run: Int, base: String?, key: String?): Boolean =
        run == probeRun && probeBaseURL == base && apiKey == key

    /**
     * The probe's chosen model replaces whatever was in the field.
     */
    private fun applyProbe(result: EndpointProbe.Result) {
        localKind = result.kind
        loadedModelIDs = result.loaded
        fetchedModels = result.models
        model = result.selectedModel
        if (result.authNeeded) authRequirement = AuthRequirement.NEEDED
        if (result.dismissEndpointFocus) onDismissEndpointFocus?.invoke()
        if (result.shouldAutofillLabel) autofillPlaceLabel()
        conn = when (val outcome = result.outcome) {
            EndpointProbe.Outcome.Idle -> ConnState.Idle
            EndpointProbe.Outcome.Connected -> ConnState.Connected
            is EndpointProbe.Outcome.Failed -> ConnState.Failed(outcome.kind)
        }
    }

    // ---- Field reactions -----------------------------------------------------------------------

    /** A pasted scheme prefix is absorbed into the segment, not kept in the text. */
    fun endpointEdited(newValue: String) {
        when {
            newValue.startsWith("https://") -> {
                endpointHost = newValue.removePrefix("https://")
                scheme = EndpointScheme.HTTPS
            }
            newValue.startsWith("http://") -> {
                endpointHost = newValue.removePrefix("http://")
                scheme = EndpointScheme.HTTP
            }
            else -> endpointHost = newValue
        }
        // Any edit invalidates what the last probe learned about the endpoint, including that it
        // needs a key.
        forgetProbe()
        /** A deliberate edit off a picked cloud preset means "not that endpoint any more". */
        if (selectedPresetName.isNotEmpty()) {
            val picked = Provider.presets.firstOrNull { it.name == selectedPresetName }
            // The comparison uses fullEndpoint, so whitespace around the host does not count as
            // moving off the preset.
            if (picked?.endpoint != fullEndpoint) selectedPresetName = ""
        }
    }

    /** Drops what the last probe learned about the endpoint: its state, auth need, kind and models. */
    private fun forgetProbe() {
        conn = ConnState.Idle
        authRequirement = AuthRequirement.UNKNOWN
        hasProbed = false
        localKind = LocalServerKind.UNKNOWN
        loadedModelIDs = emptySet()
    }

    /** Accepting a suggestion reuses the key stored for that endpoint when the key field is blank. */
    fun applySuggestion(sug: EndpointSuggestion) {
        scheme = sug.scheme
        endpointHost = sug.hostPath
        forgetProbe()
        // A key the user has already typed is never overwritten by a stored one.
        if (apiKey.isBlank()) {
            store?.credential(sug.scheme.prefix + sug.hostPath)?.let { apiKey = it }
        }
    }

    // ---- Save / delete --------------------------------------------------------------------------

    fun deleteProvider(): Boolean {
        val provider = editingProvider ?: return false
        // Without a store nothing is removed, and false is returned.
        val activeStore = store ?: return false
        activeStore.removeProvider(provider)
        return true
    }

    /** Unload a model from the server, then re-list what the server still has. */
    suspend fun performDelete(m: KnownModel) {
        pendingDelete = null
        val base = probeBaseURL ?: return
        try {
            deleteModelFromServer(m.id, base)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            modelDeleteError = "“${m.displayName}” is still on the server — ${e.message ?: e}"
            // Re-list so the catalog cannot keep claiming something the server just proved otherwise.
            probe()
            return
        }
        // If the deleted model was selected, the selection is cleared before re-listing.
        if (model == m.id) model = ""
        onPlayHaptic?.invoke()
        // Re-list rather than trusting the local catalog.
        probe()
    }

    /**
     * Switch presets, parking the key typed for the old one. Returning to "none" restores the
     * user's own parked draft.
     */
    fun applyPresetChange(oldName: String, newName: String) {
        // Keep the key typed for the preset being left.
        if (oldName.isNotEmpty()) typedKeys[oldName] = apiKey
        selectedPresetName = newName
        if (newName.isEmpty()) {
            name = savedNoneName
            val (parkedScheme, parkedHost) = EndpointScheme.split(savedNoneEndpoint)
            scheme = parkedScheme
            endpointHost = parkedHost
            model = savedNoneModel
            apiKey = savedNoneAPIKey
            authHeaderName = ""
            supportsModelBrowsing = false
            extraParamsList = emptyList()
            maxMessages = null
            hasBuiltInGrounding = false
            omitSystemPrompt = false
            conn = ConnState.Idle
            fetchedModels = emptyList()
        } else {
            Provider.presets.firstOrNull { it.name == newName }?.let { preset ->
                if (oldName.isEmpty()) {
                    savedNoneName = name
                    savedNoneEndpoint = fullEndpoint
                    savedNoneModel = model
                    savedNoneAPIKey = apiKey
                }
                apply(preset)
            }
        }
    }

    fun apply(preset: Provider) {
        name = preset.name.lowercase()
        autoLabel = preset.name.lowercase()
        val (scheme, host) = EndpointScheme.split(preset.endpoint)
        this.scheme = scheme
        endpointHost = host
        model = preset.model
        authHeaderName = preset.authHeaderName.orEmpty()
        supportsModelBrowsing = preset.supportsModelBrowsing
        // The map has no useful order, so pairs are sorted by key to keep the editor order stable.
        extraParamsList = preset.extraParams.toList().sortedBy { it.first }
        /** A draft typed this session wins over anything stored. */
        apiKey = typedKeys[preset.name] ?: (store?.credential(preset.endpoint)?.takeIf { it.isNotEmpty() } ?: (store?.credential(preset)?.takeIf { it.isNotEmpty() } ?: ""))
        maxMessages = preset.maxMessages
        hasBuiltInGrounding = preset.hasBuiltInGrounding
        omitSystemPrompt = preset.omitSystemPrompt
        conn = ConnState.Idle
        fetchedModels = emptyList()
        /** Name the place before anyone ever gets to type here. */
        if (preset.model.isNotEmpty()) autofillPlaceLabel()
    }

    /**
     * Seed the form once: the edited provider's values, else the initial preset, else the
     * custom start, else the first preset whose name isn't already in use.
     */
    fun loadInitialValues() {
        val provider = editingProvider
        if (provider != null) {
            name = provider.name
            val (s, h) = EndpointScheme.split(provider.endpoint)
            scheme = s
            endpointHost = h
            model = provider.model
            loadedModel = provider.model
            authHeaderName = provider.authHeaderName.orEmpty()
            supportsModelBrowsing = provider.supportsModelBrowsing
            extraParamsList = provider.extraParams.toList().sortedBy { it.first }
            // Order of precedence: keyOverride, then the provider's own credential, then one
            // stored for its endpoint. An empty provider credential falls through to the endpoint
            // lookup.
            apiKey = keyOverride ?: (store?.credential(provider) ?: "").ifEmpty { store?.credential(provider.endpoint).orEmpty() }
            maxMessages = provider.maxMessages
            hasBuiltInGrounding = provider.hasBuiltInGrounding
            omitSystemPrompt = provider.omitSystemPrompt
            return
        }
        val preset = initialPreset
        if (preset != null) {
            selectedPresetName = preset.name
            apply(preset)
            return
        }
        if (startsCustom) {
            scheme = customStart.defaultScheme
            return
        }
        if (selectedPresetName.isEmpty() && endpointHost.isEmpty()) {
            val taken = store?.providers.orEmpty().map { it.name.lowercase() }.toSet()
            // When every preset name is already taken, the NEAR AI preset is picked anyway.
            selectedPresetName = Provider.presets.firstOrNull { it.name.lowercase() !in taken }?.name ?: Provider.nearAI.name
        }
    }

    /** What to record for the model being saved — only ever fetched capabilities, or the
     *  verified assumption when an edit keeps the model it already had. */
    fun capabilitiesToSave(trimmedModel: String): ModelCapabilities? {
        // Capabilities fetched for this exact model id take priority over anything stored.
        fetchedModels.firstOrNull { it.id == trimmedModel }
            ?.let { return ModelCapabilities.fromCapabilitySet(it.capabilities) }

        // Stored capabilities carry over only when an edit keeps the model it loaded with.
        // Otherwise nothing is recorded.
        if (trimmedModel == loadedModel) {
            editingProvider?.let { return it.modelCapabilities }
        }
        return null
    }

    /** Persist the provider + its key; true only when both succeeded. */
    fun save(): Boolean {
        val activeStore = store ?: return false
        if (!isValid) return false
        /** A required key that is missing stops the save and focuses the key field. */
        if (missingRequiredKey) {
            keyFieldError = "enter your ${consoleDisplayName.lowercase()} api key to save this setup."
            // A counter rather than a flag, so every failed save triggers a new focus request.
            keyFocusRequest++
            return false
        }
        // For a new provider, the store returns the id it actually used. The credential and
        // current-provider choice must use that id, not the generated one.
        var id = editingProviderID ?: UUID.randomUUID().toString()
        val trimmedModel = model.trim()
        /**
         * The stored endpoint is the normalised base plus `/chat/completions`.
         */
        val provider = Provider(
            id = id,
            name = name.trim(),
            endpoint = normalisedBase?.plus("/chat/completions") ?: fullEndpoint,
            model = trimmedModel,
            authHeaderName = authHeaderName.trim().ifEmpty { null },
            requiresAPIKey = requiresAPIKey,
            supportsModelBrowsing = supportsModelBrowsing,
            maxMessages = maxMessages,
            hasBuiltInGrounding = hasBuiltInGrounding,
            omitSystemPrompt = omitSystemPrompt,
            extraParams = extraParamsList.filter { it.first.isNotEmpty() }.toMap(),
            modelCapabilities = capabilitiesToSave(trimmedModel),
            // An edit keeps the place's other equipped models; a model new to it joins them.
            equippedModels = activeStore.providers.firstOrNull { it.id == editingProviderID }?.equipped
                ?.let { kept -> if (trimmedModel in kept) kept else kept + trimmedModel },
        )
        if (editingProviderID != null) {
            // The provider is already stored before the key is written. A credential failure
            // returns false with the provider in place.
            activeStore.updateProvider(provider)
        } else {
            id = activeStore.addProvider(provider)
        }
        try {
            activeStore.setCredential(apiKey, id)
        } catch (e: Exception) {
            keySaveError = e.message ?: e.toString()
            return false
        }
        // Remember what this place actually serves, while it is fresh.
        if (fetchedModels.isNotEmpty()) catalogStore?.record(fetchedModels, provider, apiKey)
        // A new provider always becomes current. An edited one becomes current only when nothing
        // is current yet.
        if (editingProviderID == null || activeStore.currentProviderID == null) activeStore.currentProviderID = id
        return true
    }

    companion object {
        /** The live wiring used by default. */
        fun liveCatalog(): EndpointProbe.Catalog = EndpointProbe.Catalog(
            ::detectLocalServerKind,
            ::probeOllama,
            ::probeLMStudio,
            ::probeCatalog,
            ::loadedOllamaModels,
            ::loadedLMStudioModels,
            ::validateEndpointKey,
        )
    }

}
