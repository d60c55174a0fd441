package ai.galdator.providers

/**
 * the on-appear probe for an endpoint, factored out of the launch screen so the short-
 * circuits and the fetch are decided in one testable place instead of buried in a
 * composable.
 *
 * a fixed-model provider never goes looking for a server: it only ever validates its
 * key.
 *
 * all network is injected as [Catalog], so the decision logic below runs with no device
 * and no network under test.
 */
object EndpointProbe {

    /** everything the probe needs to know about the form it's running for, snapshotted
     * into plain values before the `suspend` calls (state can change mid-flight) */
    data class Request(
        val baseURL: String,
        val host: String?,
        val apiKey: String,
        val authHeaderName: String?,
        /** whether the server kind may be detected from the base url when no sticky
         * kind is known */
        val isSelfHosted: Boolean,
        val stickyKind: LocalServerKind,
        val currentModel: String,
        /** the model a re-key should carry forward */
        val preferredModel: String?,
        val userInitiated: Boolean,
        /** the models already on screen, so a failure can hand them back untouched */
        val existingModels: List<KnownModel>,
        /** the family's catalog default — null skips straight to the current/first-row
         * pick */
        val defaultModelRule: ModelDefaultRule?,
        /** family-specific credential endpoint for custom family-key validation */
        val keyValidationEndpoint: ProviderKeyValidator.Endpoint?,
    )

    /** the probe's network surface. */
    data class Catalog(
        val detectKind: suspend (String) -> LocalServerKind,
        val listOllama: suspend (String) -> EndpointModelCatalog.ProbeResult,
        val listLMStudio: suspend (String) -> EndpointModelCatalog.ProbeResult,
        val liveCatalog: suspend (host: String?, baseURL: String, apiKey: String, authHeaderName: String?) -> EndpointModelCatalog.ProbeResult,
        val loadedOllama: suspend (String) -> Set<String>,
        val loadedLMStudio: suspend (String) -> Set<String>,
        /** checks a key against its family's credential endpoint */
        val validateKey: suspend (key: String, endpoint: ProviderKeyValidator.Endpoint) -> ProviderKeyValidator.ValidationResult,
    )

    /**
     * Idle is "nothing to report yet", kept apart from Failed so a missing key isn't shown as an
     * error.
     */
    sealed class Outcome {
        data object Connected : Outcome()
        data class Failed(val kind: EndpointModelCatalog.FailureKind) : Outcome()
        data object Idle : Outcome()
    }

    /**
     * dismissEndpointFocus and shouldAutofillLabel are true only on a successful catalog listing.
     * every other path sets both false.
     */
    data class Result(
        val outcome: Outcome,
        val models: List<KnownModel>,
        val kind: LocalServerKind,
        val loaded: Set<String>,
        val selectedModel: String,
        val authNeeded: Boolean,
        val dismissEndpointFocus: Boolean,
        /** whether the label may be autofilled from the endpoint that was reached */
        val shouldAutofillLabel: Boolean,
    )

    /**
     * the user-facing reason for a failed probe.
     *
     * `NO_MODELS_ENDPOINT` means the server answered — it is *reachable*, it just has
     * no `/v1/models` route. naming that plainly keeps the user from hunting for a key
     * when the path is what's wrong.
     */
    fun failureMessage(kind: EndpointModelCatalog.FailureKind): String = when (kind) {
        /**
         * this when covers every FailureKind, so adding a kind fails to compile until it gets a
         * message.
         */
        EndpointModelCatalog.FailureKind.NOTHING_LISTENING -> "nothing listening there — is the server running?"
        EndpointModelCatalog.FailureKind.NO_MODELS_ENDPOINT -> "reachable, but no /v1/models — check the path"
        EndpointModelCatalog.FailureKind.HTTP_BLOCKED -> "android blocked http — use https, or a tailscale name"
        EndpointModelCatalog.FailureKind.UNAUTHORIZED -> "key rejected — check your api key"
        EndpointModelCatalog.FailureKind.FORBIDDEN -> "server refused the request — ollama rejects a proxied host header; set your proxy to rewrite Host to localhost"
        EndpointModelCatalog.FailureKind.PAYMENT_REQUIRED -> "no credits on this account"
        EndpointModelCatalog.FailureKind.RATE_LIMITED -> "rate limited — try again shortly"
        EndpointModelCatalog.FailureKind.BAD_RESPONSE -> "connected, but no models were returned"
        EndpointModelCatalog.FailureKind.OFFLINE -> "couldn't reach that endpoint"
    }

    /** whether this request actually has anything to send over the network. the screen
     * uses this to decide whether its optimistic "Connecting…" header is warranted at
     * all — a fixed-model family with no key or no credential endpoint has nothing to
     * wait on. */
    fun needsNetwork(request: Request): Boolean = when (request.defaultModelRule) {
        is ModelDefaultRule.Fixed -> {
            // a fixed-chat family only validates its key, and only if there's a key to
            // validate — no host is ever probed.
            request.apiKey.trim().isNotEmpty() && request.keyValidationEndpoint != null
        }
        else -> {
            // every other family probes its endpoint.
            true
        }
    }

    // --- the probe --------------------------------------------------------------------

    suspend fun run(request: Request, catalog: Catalog): Result {
        // a provider with a FIXED chat model has no catalog to fetch and no list to
        // show — so it only validates the key, it never goes looking for a server.
        val rule = request.defaultModelRule
        // a fixed family returns before any kind detection or listing, so runCatalog never sees a
        // Fixed rule.
        if (rule is ModelDefaultRule.Fixed) {
            return runFixed(rule.id, request, catalog)
        }
        return runCatalog(request, catalog)
    }

    private suspend fun runFixed(
        id: String,
        request: Request,
        catalog: Catalog,
    ): Result {
        // the trimmed key is both what decides Idle and what is sent to validateKey.
        val key = request.apiKey.trim()
        // no key yet is idle; a key counts as connected until the check says otherwise.
        val outcome = if (key.isEmpty()) Outcome.Idle else Outcome.Connected

        // no models to fetch — hand the family's single model straight through and ask
        // the credential endpoint whether this key actually authenticates.
        val base = Result(
            outcome = outcome,
            models = emptyList(),
            kind = LocalServerKind.UNKNOWN,
            loaded = emptySet(),
            selectedModel = id,
            authNeeded = false,
            dismissEndpointFocus = false,
            // no host is reached here, so there's nothing to name the label after.
            shouldAutofillLabel = false,
        )
        val endpoint = request.keyValidationEndpoint ?: return base
        // both early returns hand back the base result: Idle with no key, Connected with a key
        // that has no credential endpoint to check it against.
        if (key.isEmpty()) return base

        // OTHER_FAILURE is shown as OFFLINE, so a check that couldn't complete reads as
        // unreachable, not as a bad key.
        return when (catalog.validateKey(key, endpoint)) {
            ProviderKeyValidator.ValidationResult.SUCCESS -> base
            // only a rejected key sets authNeeded. credits and rate limits leave the key field
            // alone.
            ProviderKeyValidator.ValidationResult.UNAUTHORIZED -> base.copy(
                outcome = Outcome.Failed(EndpointModelCatalog.FailureKind.UNAUTHORIZED),
                authNeeded = true,
            )
            ProviderKeyValidator.ValidationResult.PAYMENT_REQUIRED -> base.copy(
                outcome = Outcome.Failed(EndpointModelCatalog.FailureKind.PAYMENT_REQUIRED),
            )
            ProviderKeyValidator.ValidationResult.RATE_LIMITED -> base.copy(
                outcome = Outcome.Failed(EndpointModelCatalog.FailureKind.RATE_LIMITED),
            )
            ProviderKeyValidator.ValidationResult.OTHER_FAILURE -> base.copy(
                outcome = Outcome.Failed(EndpointModelCatalog.FailureKind.OFFLINE),
            )
        }
    }

    private suspend fun runCatalog(request: Request, catalog: Catalog): Result {
        // a sticky kind wins; otherwise only a self-hosted family is detected.
        val kind = when {
            // a sticky kind means detectKind is never called, even for a self-hosted family.
            request.stickyKind != LocalServerKind.UNKNOWN -> request.stickyKind
            request.isSelfHosted -> catalog.detectKind(request.baseURL)
            else -> LocalServerKind.UNKNOWN
        }

        // for an unknown server with a credential endpoint and a key, check the key
        // first — only a definite rejection or missing credits stops the probe here.
        if (kind == LocalServerKind.UNKNOWN) {
            request.keyValidationEndpoint?.let { endpoint ->
                val validationKey = request.apiKey.trim()
                if (validationKey.isNotEmpty()) {
                    // RATE_LIMITED and OTHER_FAILURE fall through to the catalog fetch below; only
                    // UNAUTHORIZED and PAYMENT_REQUIRED return early.
                    when (catalog.validateKey(validationKey, endpoint)) {
                        ProviderKeyValidator.ValidationResult.SUCCESS,
                        ProviderKeyValidator.ValidationResult.RATE_LIMITED,
                        // fail open unless the check has a definitive credential verdict.
                        ProviderKeyValidator.ValidationResult.OTHER_FAILURE -> Unit
                        // kind is always UNKNOWN on this path, and no loaded set has been fetched
                        // yet, so an empty one is passed.
                        ProviderKeyValidator.ValidationResult.UNAUTHORIZED ->
                            return interpretFailure(
                                failure = EndpointModelCatalog.FailureKind.UNAUTHORIZED,
                                kind = kind,
                                loaded = emptySet(),
                                request = request,
                            )
                        ProviderKeyValidator.ValidationResult.PAYMENT_REQUIRED ->
                            return interpretFailure(
                                failure = EndpointModelCatalog.FailureKind.PAYMENT_REQUIRED,
                                kind = kind,
                                loaded = emptySet(),
                                request = request,
                            )
                    }
                }
            }
        }

        // both whens cover every LocalServerKind, so a new kind won't compile until it is routed
        // here and below.
        val probeResult = when (kind) {
            LocalServerKind.OLLAMA -> catalog.listOllama(request.baseURL)
            LocalServerKind.LM_STUDIO -> catalog.listLMStudio(request.baseURL)
            // an unknown server gets the generic catalog, with the key and auth header.
            LocalServerKind.UNKNOWN -> catalog.liveCatalog(
                request.host, request.baseURL, request.apiKey, request.authHeaderName,
            )
        }
        // which models are loaded — only a known local server can say.
        val loaded = when (kind) {
            // the loaded set is fetched whether or not the listing succeeded, and a failure still
            // carries it through interpretFailure.
            LocalServerKind.OLLAMA -> catalog.loadedOllama(request.baseURL)
            LocalServerKind.LM_STUDIO -> catalog.loadedLMStudio(request.baseURL)
            LocalServerKind.UNKNOWN -> emptySet()
        }

        return when (probeResult) {
            is EndpointModelCatalog.ProbeResult.Connected ->
                Result(
                    outcome = Outcome.Connected,
                    models = probeResult.models,
                    kind = kind,
                    loaded = loaded,
                    selectedModel = pickModel(probeResult.models, request),
                    authNeeded = false,
                    dismissEndpointFocus = true,
                    // reaching the endpoint IS the checkpoint the name autofill keys off.
                    shouldAutofillLabel = true,
                )
            is EndpointModelCatalog.ProbeResult.Failed ->
                interpretFailure(probeResult.kind, kind, loaded, request)
        }
    }

    /**
     * how a failed probe presents. the rules are easy to get wrong SILENTLY (a model
     * list quietly blanked), so they live here and not inline in a compose function:
     *   • a 401 with no key on a probe the user didn't start stays idle — a blank key
     *     is a key the user hasn't given yet.
     *   • any other failure with models already on screen keeps them and shows
     *     connected. a 401 never does.
     *   • everything else is a failed row; a 401 also flags the key.
     */
    private fun interpretFailure(
        failure: EndpointModelCatalog.FailureKind,
        kind: LocalServerKind,
        loaded: Set<String>,
        request: Request,
    ): Result {
        // a key of only whitespace counts as no key here, the same way it does in the fixed and
        // validation paths.
        val hasKey = request.apiKey.trim().isNotEmpty()
        val authNeeded = failure == EndpointModelCatalog.FailureKind.UNAUTHORIZED
        val outcome = when {
            // this branch must stay first: a keyless 401 the user didn't start is idle even when
            // models are on screen. the next branch never sees a 401 at all.
            failure == EndpointModelCatalog.FailureKind.UNAUTHORIZED &&
                !hasKey && !request.userInitiated -> Outcome.Idle
            request.existingModels.isNotEmpty() &&
                failure != EndpointModelCatalog.FailureKind.UNAUTHORIZED ->
                // something real is already on screen — keep it, mark connected. a 401
                // is exempted on purpose: a rejected key must not look connected.
                Outcome.Connected
            else -> Outcome.Failed(failure)
        }
        // a failure keeps the current model as the selection as well as the existing rows.
        return Result(
            outcome = outcome,
            // hand the existing models back untouched — a failed probe never empties a
            // picker that still has working rows.
            models = request.existingModels,
            kind = kind,
            loaded = loaded,
            selectedModel = request.currentModel,
            authNeeded = authNeeded,
            dismissEndpointFocus = false,
            // any failure means the name must not key off the host it didn't reach.
            shouldAutofillLabel = false,
        )
    }

    /** what to put in the model field after a successful probe.
     *
     *   1. a re-key with a preferred model also in the fresh list (exact, else prefix
     *      match) → that model.
     *   2. the family's catalog default, when the current pick isn't in the fresh list.
     *   3. otherwise the current model, or the first row if the current one is blank.
     */
    private fun pickModel(from: List<KnownModel>, request: Request): String {
        val preferred = request.preferredModel?.lowercase()
        if (preferred != null) {
            // exact matches are tried across the whole list before any prefix match. preferred
            // "llama3" with rows ["llama3.1", "llama3"] picks "llama3", not the first row that
            // merely starts with it.
            val hit = from.firstOrNull { it.id.lowercase() == preferred }
                ?: from.firstOrNull { it.id.lowercase().startsWith(preferred) }
            // returns the row's own id, so the list's casing wins over the preferred model's
            // casing.
            if (hit != null) return hit.id
        }
        // the default rule fires only on a genuinely-fresh family: the current pick must
        // no longer be in the freshly-fetched list.
        val rule = request.defaultModelRule
        // the check compares ids exactly while the preferred match above ignores case, so a
        // current "Llama3" with a fresh row "llama3" counts as gone and lets the default rule
        // fire.
        if (rule != null && from.none { it.id == request.currentModel }) {
            // a rule that resolves to null falls through to the current/first-row pick instead of
            // returning.
            rule.resolve(from)?.let { return it }
        }
        if (request.currentModel.trim().isEmpty()) {
            // with an empty list this yields nothing and the blank current model is returned as
            // is.
            from.firstOrNull()?.id?.let { return it }
        }
        return request.currentModel
    }
}
