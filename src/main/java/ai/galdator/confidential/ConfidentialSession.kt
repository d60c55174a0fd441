/*
 * Tracks one chat session's confidential-compute trust state and turns it into a send policy.
 * refreshAttestation fetches a record through the injectable Services seam and hands it to adopt.
 * adopt launches the provenance, DCAP, GPU and TLS verifier jobs, each of which later writes its
 * own verdict field. Nearly every published setter calls touch(), which ticks the changes flow and
 * settles sends made while verifiers were still pending. Derived getters such as attestationState,
 * e2eeDegradedReason and sendPolicy recompute from those fields on every read. Callers bracket
 * each turn with prepareTurn, which refreshes and waits, and finishTurn, which books the outcome.
 */
package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability
import java.lang.ref.WeakReference
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Per-session confidential-compute state: the attestation record for the active provider, the
 * verifier verdicts derived from it, and the send policy that follows from them. The session
 * talks to the outside world only through the injectable [Services] seam.
 */
class ConfidentialSession(
    private val scope: CoroutineScope,
    private val activeProviderSource: () -> Provider?,
    private val credentialFor: (Provider) -> String = { "" },
    internal val services: Services = Services(),
    internal val warn: (String) -> Unit = {},
    val sealedModels: SealedModels,
) {

    // ---- state (the seam writes these) ---------------------------------------------------

    private var attestationStored: AttestationRecord? = null

    /** The current attestation, or null when it belongs to another provider or model. Setting a
     *  record also starts the near.ai tier check for the active provider. */
    var attestation: AttestationRecord?
        get() {
            // The stored record is kept but hidden when it belongs to another provider, so
            // switching away and back shows it again without refetching; for example a stored
            // providerID "a" with active id "b" reads as null.
            val s = attestationStored ?: return null
            val active = activeProviderSource() ?: return null
            if (s.providerID != active.id) return null
            // A record whose model is null matches whatever model the active provider has
            // selected.
            s.model?.let { if (it != active.model) return null }
            return s
        }
        set(value) { attestationStored = value; touch(); if (value != null) activeProvider?.let(::watchTier) }

    /** The cross-attestation verdict (gateway + model + GPU quotes). */
    var dcapVerification: RecordDcapVerification? = null
        set(value) { field = value; touch() }

    /** The verified compose content per `DeployLog.Source`. */
    var composeBodies: Map<DeployLog.Source, String> = emptyMap()
        set(value) { field = value; nearScopeCache = null; listedScopeCache = null; touch() }

    /** The per-container compose fetch outcomes, kept beside [composeBodies]. */
    var composeFileFetches: Map<Pair<String, String>, ComposeFileFetch> = emptyMap()
        set(value) { field = value; nearScopeCache = null; listedScopeCache = null; touch() }

    /** The NVIDIA GPU attestation verdict. */
    var gpuAttestation: NrasVerification? = null
        set(value) { field = value; touch() }

    /** The image provenance verdict. */
    var imageProvenance: ManifestProvenance? = null
        set(value) { field = value; touch() }

    // Read only through provenanceUncheckedAsks, which can turn an ALLOW policy into CONFIRM;
    // verifyImageProvenance and clearDerivedState reset it to false.
    var provenanceUnchecked: Boolean = false
        set(value) { field = value; touch() }

    /** The model node's TLS-binding verdict. */
    var tlsAttestation: TlsAttestation? = null
        set(value) { field = value; touch() }

    // Tri-state: null means no request yet or an abandoned turn, true a sealed request, false a
    // plain one; false degrades attestationState and, when the record carries a key, counts as a
    // hard failure.
    var lastRequestUsedE2EE: Boolean? = null
        set(value) { field = value; touch() }
    // Surfaced by e2eeDegradedReason only while lastRequestUsedE2EE is false.
    var lastE2EEFailReason: String? = null
        set(value) { field = value; touch() }

    // Grows by two per sealed request (request plus reply) in recordRequestOutcome, or by held
    // counts when a pending record settles as a pass; clearDerivedState does not reset it.
    var e2eeMessageCount: Int = 0
        set(value) { field = value; touch() }
    // Bumped by recordVerification; clearDerivedState(true) zeroes this and the two counters
    // below.
    var verifiedResponseCount: Int = 0
        set(value) { field = value; touch() }
    // Counts signature and content mismatches; effectiveMismatchCount prefers a positive UI-test
    // seed count over this.
    var mismatchedResponseCount: Int = 0
        set(value) { field = value; touch() }
    // Counts responses that could only be trusted on the gateway's word.
    var gatewayTrustResponseCount: Int = 0
        set(value) { field = value; touch() }

    /** The plaintext-exposure manifest (model.yaml). */
    var modelArtifact: ModelArtifact? = null
        set(value) { field = value; touch() }
    // Cleared with the other model-layer fields whenever verifyImageProvenance starts a new walk.
    var modelLayerManifest: String? = null
        set(value) { field = value; touch() }
    // A HASH_MISMATCH value here is what modelComposeIntegrityFailed reports.
    var modelLayerVerification: ModelLayerVerification? = null
        set(value) { field = value; touch() }

    // A failed integrity check degrades attestationState, counts as a hard failure and breaks
    // e2eeBindingIntact.
    val modelComposeIntegrityFailed: Boolean
        get() = modelLayerVerification == ModelLayerVerification.HASH_MISMATCH

    // A seed that suppresses live attestation cancels any fetch and wipes derived state, counts
    // included; while any seed is set, attestationState returns the seed's state directly.
    var uiTestSeed: UiTestSeed? = null
        set(value) { field = value; if (value?.suppressLiveAttestation == true) { attestationJob?.cancel(); clearDerivedState(true) }; touch() }

    // While true, refreshAttestation reports a failed fetch with no record, and a fetch that lands
    // mid-flight is discarded rather than adopted.
    var uiTestSeededDegraded: Boolean = false
        set(value) { field = value; touch() }
    // Setting true cancels the fetch and clears state; refreshAttestation then plants a TLS job
    // that never completes so verdictsPending stays true.
    var uiTestPlantsPendingVerifier: Boolean = false
        set(value) { field = value; if (value) { attestationJob?.cancel(); clearDerivedState(true) } }
    // Makes attestationState NONE even for an attested provider, because near.ai's model is not on
    // its own confidential fleet.
    var noConfidentialEndpoint: Boolean = false
        set(value) { field = value; touch() }
    // Chooses the "no confidential host" wording in e2eeDegradedReason when no record exists.
    var directHostMissing: Boolean = false
        set(value) { field = value; touch() }

    /** The instant of the last refresh start; null before any. */
    var attestationAttemptedAt: Instant? = null

    // With no record, turns attestationState from VERIFYING into DEGRADED;
    // refreshAttestationIfStale retries once 60 seconds have passed since the attempt.
    var attestationFetchFailed: Boolean = false
        set(value) { field = value; touch() }

    // True from the launch of a fetch until that same attempt finishes; only the attempt that set
    // it may clear it.
    var attestationFetchInFlight = false
        private set(value) { field = value; touch() }

    // Increments per real fetch; each job's finally block compares its captured value so a
    // cancelled older job cannot clear the in-flight flag of a newer one.
    private var attestationAttempt = 0
    // The running fetch; cancelled whenever a new refresh or a UI-test override starts.
    internal var attestationJob: Job? = null
    // The "id|model" string of the provider being attested; fetch jobs compare it after each
    // suspension and drop results once it has moved on.
    internal var attestedContext: String? = null

    // A non-null job paired with a null verdict counts as pending in verdictsPending and
    // settleDue, so each verify* call nulls both together.
    private var dcapJob: Job? = null
    private var nrasJob: Job? = null
    private var tlsJob: Job? = null
    // Cancelled but not nulled by clearDerivedState, so provenancePending also checks
    // provenanceSettled and imageProvenance.
    private var provenanceJob: Job? = null
    // The sha256 of the last record's provenance fields; an unchanged key lets the previous
    // verdict be handed to the next walk.
    private var provenanceKey: String? = null
    // The compose-file pass over bound scopes; its completion handler calls touch().
    private var composeFilesJob: Job? = null
    // Counts as pending before composeFilesJob exists, so a pass about to start already holds
    // sends.
    internal var composeFilesStarting = false

    /** Record keys whose sends went out before the verifiers settled. */
    private val awaitingSettle = LinkedHashSet<String>()
    /** E2EE message counts held back until their record settles. */
    private val heldE2EE = HashMap<String, Int>()
    /** Record keys that settled as a hard failure; their E2EE messages are never counted. */
    private val failedRecords = HashSet<String>()

    // ---- the reactive edge ---------------------------------------------------------------

    private val _changes = MutableStateFlow(0L)
    /** Ticks on every published field change. */
    val changes: StateFlow<Long> = _changes.asStateFlow()

    /** Set false while a provenance walk is in flight, true once it settles. */
    var provenanceSettled: Boolean = true
        // A walk clears this when it starts; attestationState and provenancePending treat an
        // unsettled, verdict-less walk as still verifying.
        internal set(value) { field = value; touch() }
    /** Token for the current provenance walk; a superseded walk must not publish. */
    internal var provenanceRun: Any = Any()

    // Keyed on object identity of record and DCAP verdict; the compose-map setters null it because
    // the scope is built from those maps.
    private var nearScopeCache: Triple<AttestationRecord, RecordDcapVerification?, NearTrustScope?>? = null
    // When set, nearScope returns it as is, even with no record.
    internal var nearScopeOverride: NearTrustScope? = null
    // Same identity-keyed memo as nearScopeCache, for the listed enclaves.
    private var listedScopeCache: Triple<AttestationRecord, RecordDcapVerification?, List<NearTrustScope>?>? = null

    // The model the tier watch is following; a different model cancels both tier jobs and forgets
    // any give-up.
    internal var tierModel: String? = null
    private var tierLoadJob: Job? = null
    internal var tierTimerJob: Job? = null
    // The model whose tier deadline expired; tierGaveUp reports true only while this matches the
    // active model and its tier is still UNKNOWN.
    internal var tierGaveUpOn: String? = null

    // Called with the record key ("fetchedAt millis|nonce") and one of "pass", "hardFail" or
    // "unsettled".
    var onRecordSettled: ((String, String) -> Unit)? = null

    // Registers for catalog tier updates and then starts the first fetch, so a session begins
    // attesting as soon as it is built.
    init {
        // The catalog holds the callback; a weak reference keeps that callback from pinning the
        // session once it is dropped.
        val ref = WeakReference(this)
        NearAIModelCatalog.onTiersRecorded {
            // Tier changes affect tierGaveUp, verdictsPending and attestationState, so a tick is
            // published on the session's own scope.
            ref.get()?.let { s -> s.scope.launch { s.touch() } }
        }
        refreshAttestation()
    }

    // prepareTurn's bound on verifier waiting; 15000 ms is 150 polls of SETTLE_POLL_MS.
    var verifierSettleTimeoutMs: Long = 15000L

    // Confirmation keys the user has accepted; a key joins record identity and the current reason,
    // so a new record or a different reason asks again.
    internal val confirmedDegrades = HashSet<String>()

    // A StateFlow only emits on a changed value, so the counter must advance on every call for
    // observers to recompute.
    internal fun touch() {
        _changes.value = _changes.value + 1L
        // Runs on every change so a send waiting on verifiers settles in the same tick its last
        // verdict lands.
        settleDue()
    }

    // Cancels the fetch before clearing so no job writes into the reset state; the seed is cleared
    // last, then one final tick is published.
    fun uiTestReset() {
        attestationJob?.cancel()
        attestationJob = null
        clearDerivedState(true)
        attestationFetchFailed = false
        directHostMissing = false
        noConfidentialEndpoint = false
        attestationAttemptedAt = null
        lastRequestUsedE2EE = null
        lastE2EEFailReason = null
        attestedContext = null
        uiTestSeededDegraded = false
        uiTestPlantsPendingVerifier = false
        uiTestSeed = null
        touch()
    }

    // ---- NEAR trust scope ----------------------------------------------------------------

    /** The trust scope for the dialed model enclave, memoised on the record+verdict identity. */
    val nearScope: NearTrustScope?
        get() {
            // An override short-circuits the record, the verdict and the cache.
            nearScopeOverride?.let { return it }
            val record = attestation ?: return null
            val dcap = dcapVerification
            val cached = nearScopeCache
            // Identity (===), not equality: a freshly fetched record or verdict always recomputes
            // even if equal in content.
            if (cached != null && cached.first === record && cached.second === dcap) return cached.third
            val scope = computeNearScope(record, dcap)
            nearScopeCache = Triple(record, dcap, scope)
            return scope
        }

    // True from the moment a pass is flagged as starting until its job finishes.
    private val composeFilesPending: Boolean get() = composeFilesStarting || composeFilesJob?.isActive == true

    // Primary scope first, then listed scopes, keeping only those bound to a deploy log.
    private fun boundScopes(): List<NearTrustScope> =
        (listOfNotNull(nearScope) + (listedNearScopes ?: emptyList()))
            .filter { it.deployLogBinding == DeployLogBinding.Bound }

    /** Bound scopes tagged with their position in the combined scope list. */
    internal fun boundScopesIndexed(): List<IndexedValue<NearTrustScope>> =
        (listOfNotNull(nearScope) + (listedNearScopes ?: emptyList()))
            .withIndex().filter { it.value.deployLogBinding == DeployLogBinding.Bound }

    /** Fetch and verify the compose material behind every bound scope, superseding any pass in flight. */
    internal fun verifyComposeFiles() {
        // Cancelled before the empty check, so a call with nothing bound still stops a previous
        // pass.
        composeFilesJob?.cancel()
        val pending = boundScopesIndexed()
        if (pending.isEmpty()) return
        // Captured at launch; the pass keeps checking this record even if attestation changes
        // later.
        val record = attestation
        composeFilesJob = scope.launch { runComposeFileCheck(pending, record) }.also {
            // Completion, including cancellation, flips composeFilesPending, so a tick lets the
            // derived state recompute.
            it.invokeOnCompletion { touch() }
        }
    }

    /** The compose pass over [pending] for [record]; nothing to check without a record. */
    private suspend fun CoroutineScope.runComposeFileCheck(pending: List<IndexedValue<NearTrustScope>>, record: AttestationRecord?) {
        // A null record means nothing is checked and the job simply completes.
        if (record != null) ComposeFilePass(pending, this@ConfidentialSession, record).run(this)
    }

    /** The DCAP pass over [record], which starts the compose pass when it lands. */
    private suspend fun CoroutineScope.runDcapCheck(verify: suspend (AttestationRecord) -> RecordDcapVerification, record: AttestationRecord) =
        DcapPass(verify, record, this@ConfidentialSession).run(this)

    /** The provenance walk over [refs] for [record], settling [run] when it ends. */
    private suspend fun CoroutineScope.runProvenanceCheck(
        refs: List<Pair<String, String>>,
        record: AttestationRecord,
        verify: suspend (List<Pair<String, String>>) -> ManifestProvenance,
        prior: ManifestProvenance?,
        run: Any,
    ) = verifyImageProvenance(this, refs, record, prior, run, verify)

    // Built only when the record resolved the model node; without a node report or nonce there is
    // no primary scope.
    private fun computeNearScope(record: AttestationRecord, dcap: RecordDcapVerification?): NearTrustScope? {
        // A missing report means no direct host resolved for the model node.
        val nodeReport = record.gpuNodeReport ?: return null // model node unresolved (no direct host)
        val nonce = record.gpuNonce ?: return null
        // DCAP gpu and manager verdicts may still be null while DCAP runs; the scope is rebuilt
        // once they arrive because the cache keys on the verdict object.
        return NearTrustScope.fromDcap(
            nodeReport, nonce, record.gpuIntelQuote, dcap?.gpu,
            dcap?.manager, composeFileFetches, composeBodies,
            record.gpuNodeHost,
        )
    }

    /** Trust scopes for every enclave near.ai lists for the model, memoised on record+verdict
     *  identity. null = no usable candidate list. */
    val listedNearScopes: List<NearTrustScope>?
        get() {
            // No listed scopes until both the record and its DCAP verdict exist.
            val record = attestation ?: return null
            val dcap = dcapVerification ?: return null
            // An empty enclave list counts the same as no list.
            val candidates = record.modelCandidates?.takeIf { it.enclaves.isNotEmpty() } ?: return null
            // Listed verdicts are paired with enclaves by position, so counts must match; for
            // example 3 enclaves with 2 DCAP entries yields null and no listed scope can break the
            // state.
            if (dcap.listed.size != candidates.enclaves.size ||
                dcap.listedManagers.size != candidates.enclaves.size) return null
            // Same identity memo as nearScope; the compose-map setters also clear it.
            val cached = listedScopeCache
            if (cached != null && cached.first === record && cached.second === dcap) return cached.third
            val scopes = ModelCandidates.trustScopes(
                candidates, dcap,
                composeFileFetches, composeBodies,
                record.gpuNodeHost,
            )
            listedScopeCache = Triple(record, dcap, scopes)
            return scopes
        }

    // Any HARD listed scope degrades attestationState and counts as a hard failure.
    private val listedScopeBroken: Boolean
        get() = listedNearScopes?.any { it.severity == NearTrustScope.Severity.HARD } == true
    /** A listed enclave whose evidence is absent. */
    private val listedScopeEvidenceAbsent: Boolean
        get() = listedNearScopes?.any { it.listedEvidenceAbsent } == true
    // The primary scope breaks the same way as a listed one.
    private val nearScopeBroken: Boolean
        get() = nearScope?.severity == NearTrustScope.Severity.HARD

    // ---- near.ai tier (modality) resolution ----------------------------------------------

    /** The tier lookup for the active model gave up without an answer. */
    val tierGaveUp: Boolean
        get() {
            // Only attested providers can give up on a tier.
            val provider = activeProviderSource() ?: return false
            if (!provider.capabilities.contains(ProviderCapability.ATTESTATION)) return false
            // A tier that arrives after the give-up clears this, because the catalog no longer
            // answers UNKNOWN.
            return tierGaveUpOn == provider.model &&
                NearAIModelCatalog.confidentiality(provider.model) == NearAIModelCatalog.Confidentiality.UNKNOWN
        }

    /** Starts the near.ai tier lookup for a model whose confidentiality is still unknown, with
     *  retries and a deadline after which it gives up. */
    private fun watchTier(provider: Provider) {
        // Non-attested providers have no tier to wait for.
        if (!provider.capabilities.contains(ProviderCapability.ATTESTATION)) return
        val model = provider.model
        // A known tier needs no lookup; any jobs already running for it are left alone.
        if (NearAIModelCatalog.confidentiality(model) != NearAIModelCatalog.Confidentiality.UNKNOWN)
            return
        // Switching models forgets the previous give-up so the new model gets its own deadline.
        if (tierModel != model) {
            // Model change: cancel the old wait and forget the prior give-up.
            tierLoadJob?.cancel(); tierTimerJob?.cancel()
            tierLoadJob = null; tierTimerJob = null; tierGaveUpOn = null
            tierModel = model
        }
        // fetchTiers defaults to null, so no load runs unless one is injected; the deadline timer
        // below can still run.
        val load = services.fetchTiers
        if (tierLoadJob == null && load != null) {
            tierLoadJob = scope.launch {
                // Range 0..2 gives three tries: at once, after 2000 ms and after a further 4000
                // ms.
                for (attempt in 0..TIER_RETRY_DELAYS_MS.size) {
                    if (attempt > 0) {
                        delay(TIER_RETRY_DELAYS_MS[attempt - 1])
                    }
                    // A throwing load counts as unresolved, but cancellation is rethrown so
                    // cancelling the job stops the loop.
                    val resolved = runCatching { load() }.getOrElse {
                        if (it is CancellationException) throw it
                        false
                    }
                    // A resolved load publishes a tick so tier-dependent getters re-read the
                    // catalog.
                    if (resolved) {
                        touch()
                        break
                    }
                    warn("[tier] near.ai tier list attempt ${attempt + 1} failed")
                }
                // Clears the handle only if it still belongs to this model; after a switch the
                // field holds the new model's job.
                if (tierModel == model) tierLoadJob = null
            }
        }
        // A null deadline disables giving up; the session then waits on the tier for as long as it
        // stays UNKNOWN.
        val deadlineMs = services.tierDeadlineMs ?: return
        // One timer per model, and none after this model has already given up.
        if (tierTimerJob != null || tierGaveUpOn == model) return
        tierTimerJob = scope.launch {
            delay(deadlineMs)
            // A model switch during the wait voids this timer's verdict.
            if (!isActive || tierModel != model) return@launch
            // The lookup never answered in time: give up on this model.
            tierGaveUpOn = model
            tierTimerJob = null
            touch()
        }
    }

    // ---- provider / context --------------------------------------------------------------

    val activeProvider: Provider? get() = activeProviderSource()

    // Delegates to the injected lookup, whose default returns an empty string.
    fun credential(forProvider: Provider): String = credentialFor(forProvider)

    /** Whether a send can be sealed end-to-end. */
    val canSeal: Boolean get() = currentPeerExists()

    /** The active attestation context for a turn, or null. */
    fun currentTeeContext(): TeeContext? = currentTeeContext(null)

    // An explicit apiKey overrides the injected credential; TeeContext.from may itself yield null.
    private fun currentTeeContext(apiKey: String?): TeeContext? {
        val active = activeProvider ?: return null
        if (!active.capabilities.contains(ProviderCapability.ATTESTATION)) return null
        val record = attestation ?: return null
        return TeeContext.from(
            active,
            apiKey ?: credentialFor(active),
            record,
            warn,
        )?.also { if (active.isNearAI) it.sealedModels = sealedModels }
    }

    /** The record carries a usable Ed25519 model key for the active attested provider. */
    private fun currentPeerExists(): Boolean {
        // Sealing needs an attested provider with an OpenAI-style base URL and a record carrying a
        // key that E2EEPeer.keyUsable accepts.
        val active = activeProvider ?: return false
        if (!active.capabilities.contains(ProviderCapability.ATTESTATION)) return false
        active.openAIBaseUrl ?: return false
        val record = attestation ?: return false
        val modelKey = record.modelEd25519PubKey ?: return false
        return E2EEPeer.keyUsable(modelKey)
    }

    // ---- turns ---------------------------------------------------------------------------

    /**
     * Begins a turn: refreshes a stale record, waits for the E2EE key and the running verifiers
     * (both bounded), then records whether the request is sealed. Returns null when [place] is no
     * longer the selected provider.
     */
    suspend fun prepareTurn(place: Provider? = null): TeeContext? {
        // A turn started for a provider that has since been deselected opens nothing.
        if (place != null && !ownsTurn(place)) {
            warn("[turn] ${place.id} is no longer selected \u2014 opening nothing")
            return null
        }
        // A stale or keyless record refetches here, so the waits below see the fresh fetch.
        refreshAttestationIfStale()
        val provider = activeProviderSource()
        if (provider != null && provider.capabilities.contains(ProviderCapability.ATTESTATION)) {
            // The key arrives with record adoption, which also launches the verifiers, so waiting
            // for the key first means the verifier jobs exist before settleVerifiers polls; both
            // waits return at their bounds without failing.
            e2eeKey(15000L)
            settleVerifiers(verifierSettleTimeoutMs)
        }
        // Read after the waits so the context reflects whatever record landed; beginRequest then
        // records true only if the context has a peer.
        val context = currentTeeContext()
        beginRequest(context?.e2eePeer != null)
        return context
    }

    // VERIFYING with no record means the first fetch is still running.
    val awaitsFirstRecord: Boolean
        get() = attestationState == AttestationState.VERIFYING && attestation == null

    // Hardware outranks provenance, so a send blocked on both reports HARDWARE.
    val pendingKind: PendingKind?
        get() = when {
            verdictsPending -> PendingKind.HARDWARE
            provenancePending -> PendingKind.PROVENANCE
            else -> null
        }

    // Only a walk that started (job set), has not settled and has published nothing counts.
    val provenancePending: Boolean
        get() {
            val active = activeProvider
            val attested = active?.capabilities?.contains(ProviderCapability.ATTESTATION) == true
            return attested && imageProvenance == null && !provenanceSettled && provenanceJob != null
        }

    /** A refetch of an expired record is still in flight. */
    val staleRefetchPending: Boolean
        get() {
            // A refetch holds sends only when the record it replaces is over 600 seconds old; for
            // example a 700 s old record with a live refetch returns true, a 300 s old one false.
            if (attestationFetchInFlight) {
                val job = attestationJob
                if (job != null && !job.isCancelled) {
                    val record = attestation ?: return false
                    if (services.now().epochSecond - record.fetchedAt.epochSecond > ATTESTATION_MAX_AGE_SECONDS) {
                        return true
                    }
                }
            }
            return false
        }

    val sendPending: Boolean get() = pendingKind != null

    // Asks only when the walk never checked provenance on a record that is otherwise neither
    // DEGRADED nor NONE.
    val provenanceUncheckedAsks: Boolean
        get() = provenanceUnchecked && imageProvenance == null && attestation != null &&
            attestationState != AttestationState.DEGRADED && attestationState != AttestationState.NONE

    // While VERIFYING, an already confirmed pending send shows as DEGRADED if hardware is pending
    // and OK if only provenance is.
    val chipState: AttestationState
        get() {
            val state = attestationState
            if (state == AttestationState.VERIFYING) {
                val kind = pendingKind
                if (kind != null && hasConfirmed(true)) {
                    return if (kind == PendingKind.HARDWARE) AttestationState.DEGRADED else AttestationState.OK
                }
            }
            return state
        }

    val sealedButHardwareUnconfirmed: Boolean
        get() {
            // A CONFIRM policy asks here unless the ask is only about unchecked provenance.
            val asks = sendPolicy == TrustSendPolicy.CONFIRM && !provenanceUncheckedAsks
            val degradedWhileVerifying =
                chipState == AttestationState.DEGRADED && attestationState == AttestationState.VERIFYING
            // A sealed but softly degraded session qualifies only while the last request was not
            // known to go out plain.
            return (asks || degradedWhileVerifying) && softButSealed && lastRequestUsedE2EE != false
        }

    /** Hardware checks still settling for the active attested provider. */
    val verdictsPending: Boolean
        get() {
            // Non-attested providers never have pending verdicts.
            val active = activeProvider
            if (active == null || !active.capabilities.contains(ProviderCapability.ATTESTATION)) return false
            // && binds tighter than ||, so each pair reads "job started but verdict missing"; the
            // last term holds while the tier is UNKNOWN and the deadline has not given up.
            return dcapJob != null && dcapVerification == null || nrasJob != null && gpuAttestation == null ||
                tlsJob != null && tlsAttestation == null ||
                composeFilesPending ||
                staleRefetchPending ||
                NearAIModelCatalog.confidentiality(active.model) == NearAIModelCatalog.Confidentiality.UNKNOWN &&
                !tierGaveUp
        }
    // DCAP-only form of the pending check for callers that single it out.
    val dcapPending: Boolean get() = dcapJob != null && dcapVerification == null
    val tlsPending: Boolean get() = tlsJob != null && tlsAttestation == null

    /** Polls until nothing is pending, for at most [waitingUpToMs]. */
    suspend fun settleVerifiers(waitingUpToMs: Long) {
        // 15000 ms gives 150 polls; anything below 100 ms still polls once. The loop returns early
        // once nothing is pending and otherwise falls through silently at the bound.
        val polls = (waitingUpToMs / SETTLE_POLL_MS).toInt().coerceAtLeast(1)
        repeat(polls) {
            if (!sendPending) return
            delay(SETTLE_POLL_MS)
        }
    }

    /** Records a send that ended before a request was dispatched. */
    fun abandonTurn(reason: String?) {
        // Null rather than false, so an abandoned send does not degrade the state; the reason is
        // kept for display.
        lastRequestUsedE2EE = null
        lastE2EEFailReason = reason
    }

    /** Marks the request about to dispatch. */
    fun beginRequest(expectingE2EE: Boolean) {
        // Clears any earlier failure text so it cannot leak into this request.
        lastRequestUsedE2EE = expectingE2EE
        lastE2EEFailReason = null
    }

    /** Whether [place] (provider id + model) is still the active selection. */
    fun ownsTurn(place: Provider): Boolean =
        activeProvider?.let { it.id == place.id && it.model == place.model } == true

    // A null E2EE flag leaves the sealed marker and counters untouched and only books the error.
    fun recordRequestOutcome(isE2EEActive: Boolean?, error: RequestError?) {
        if (isE2EEActive != null) {
            lastRequestUsedE2EE = isE2EEActive
            // Keyed by record so held counts and hard-failure exclusions attach to the record the
            // message was sent under.
            val recordKey = attestation?.let(::recordKeyOf)
            // Messages sent against a record that settled as a hard failure are never counted;
            // those sent while the record is still settling are held until it settles.
            if (isE2EEActive && (recordKey == null || recordKey !in failedRecords)) {
                // The record is still settling: the two messages wait in heldE2EE until settleDue
                // passes or drops them.
                if (recordKey != null && recordKey in awaitingSettle)
                    heldE2EE[recordKey] = (heldE2EE[recordKey] ?: 0) + 2
                else e2eeMessageCount += 2 // request + reply
            }
        }
        // Error text is only recorded for requests not known to be sealed; an HTTP status wins
        // over the message, e.g. 503 gives "the server rejected the request (http 503)."
        if (lastRequestUsedE2EE != true) {
            error?.let {
                lastE2EEFailReason =
                    it.httpStatus?.let { status -> "the server rejected the request (http $status)." }
                        ?: it.userMessage
            }
        }
    }

    // Unverified reasons other than gateway-trust and the two mismatch kinds are not counted.
    fun recordVerification(verification: ResponseVerification) {
        when (verification) {
            is ResponseVerification.Verified -> verifiedResponseCount++
            is ResponseVerification.Unverified -> when (verification.reason) {
                is ResponseVerification.UnverifiedReason.GatewayTrustOnly -> gatewayTrustResponseCount++
                is ResponseVerification.UnverifiedReason.SignatureMismatch,
                is ResponseVerification.UnverifiedReason.ContentMismatch -> {
                    mismatchedResponseCount++
                }
                else -> Unit
            }
        }
    }

    /** Records the outcome of a turn, unless the selection switched away from [place]. */
    fun finishTurn(
        isE2EEActive: Boolean?,
        error: RequestError?,
        verification: ResponseVerification?,
        place: Provider? = null,
    ) {
        // A turn finishing after a switch would book its counts against the new selection, so it
        // is dropped.
        if (place != null && !ownsTurn(place)) {
            warn("[turn] ${place.id} finished after a switch \u2014 not booked")
            return
        }
        // The outcome is booked before the verification so the E2EE counts use the record current
        // at finish.
        recordRequestOutcome(isE2EEActive, error)
        verification?.let(::recordVerification)
    }

    /** The model's E2EE public key, waiting up to [waitingUpToMs] for a record to carry it. */
    suspend fun e2eeKey(waitingUpToMs: Long): ByteArray? {
        // Polls every 250 ms against the seam clock, then reads once more after the deadline so a
        // key landing at the end is still returned.
        attestation?.modelEd25519PubKey?.let { return it }
        val deadline = services.now().toEpochMilli() + waitingUpToMs
        while (services.now().toEpochMilli() < deadline) {
            attestation?.modelEd25519PubKey?.let { return it }
            delay(250)
        }
        return attestation?.modelEd25519PubKey
    }

    /** Waits up to [waitingUpToMs] for the attestation fetch to produce a record or fail. */
    suspend fun attestationOutcome(waitingUpToMs: Long) {
        // Returns on either a record or a failed fetch; at the deadline it just returns and the
        // caller reads the state.
        val deadline = services.now().toEpochMilli() + waitingUpToMs
        while (services.now().toEpochMilli() < deadline) {
            if (attestation != null || attestationFetchFailed) return
            delay(250)
        }
    }

    // ---- attestation fetch ---------------------------------------------------------------

    fun refreshAttestation(keepExisting: Boolean = false) {
        // UI-test overrides are checked before any real fetch, in this order: seeded degrade,
        // suppressed attestation, planted pending verifier.
        if (services.skipLiveAttestation) return
        // Simulates a failed fetch with no record.
        if (uiTestSeededDegraded) {
            attestationJob?.cancel()
            attestation = null
            attestationFetchFailed = true
            touch()
            return
        }
        if (uiTestSeed?.suppressLiveAttestation == true) {
            attestationJob?.cancel()
            touch()
            return
        }
        // Plants the never-ending TLS job once per attested provider; later calls only tick.
        if (uiTestPlantsPendingVerifier) {
            if (tlsJob == null) {
                val provider = activeProviderSource()
                if (provider != null && provider.capabilities.contains(ProviderCapability.ATTESTATION)) {
                    // A TLS check that never finishes keeps the verifiers pending.
                    tlsJob = scope.launch { awaitCancellation() }
                }
            }
            touch()
            return
        }
        // The old fetch is cancelled and its in-flight flag dropped before the counter moves, so
        // its finally cannot touch the new attempt's flag.
        attestationJob?.cancel()
        attestationFetchInFlight = false
        attestationAttempt++
        attestationFetchFailed = false
        noConfidentialEndpoint = false
        val provider = activeProviderSource()
        // Every real refresh re-arms the tier watch for the selected model.
        if (provider != null) watchTier(provider)
        val context = provider?.let { "${it.id}|${it.model}" }
        warn("[refresh] context ${attestedContext ?: "nil"} -> ${context ?: "nil"} keepExisting=$keepExisting")
        // A new provider or model wipes verdicts and response counts; a refresh for the same
        // context keeps the old record visible until the new one is adopted.
        if (context != attestedContext) clearDerivedState(true)
        attestedContext = context
        // Non-attested or unknown providers publish no record and launch nothing.
        if (provider == null || !provider.capabilities.contains(ProviderCapability.ATTESTATION)) {
            attestation = null
            return
        }
        // Without an OpenAI-style base URL there is nowhere to fetch from.
        val base = provider.openAIBaseUrl
        if (base == null) {
            attestation = null
            return
        }
        val provID = provider.id
        val apiKey = credentialFor(provider)
        directHostMissing = false
        // Stamped before launch so the 60-second retry timer counts from the attempt, not its
        // outcome.
        attestationAttemptedAt = services.now()
        // Captured for the finally check below.
        val attempt = attestationAttempt
        attestationFetchInFlight = true
        attestationJob = scope.launch {
            try {
                // The direct host is resolved first; a null answer takes the no-host branch
                // instead of fetching.
                val gpuNode = services.directBase(provider.model)
                // Re-checked after each suspension so a cancelled or switched fetch writes
                // nothing.
                if (!isActive || attestedContext != context) return@launch
                if (gpuNode == null) {
                    val outcome = outcomeWhenNoDirectHost(provider.model)
                    if (!isActive || attestedContext != context) return@launch
                    // Own-fleet or unknown-tier models with no host degrade with
                    // directHostMissing; third-party or proxied ones read as NONE through
                    // noConfidentialEndpoint.
                    if (outcome == MissingHostOutcome.DEGRADED) {
                        warn("[refresh] no direct host for own-fleet model=${provider.model} \u2014 degraded, not NONE")
                        attestation = null
                        attestationFetchFailed = true
                        directHostMissing = true
                    } else {
                        noConfidentialEndpoint = true
                        attestation = null
                    }
                    return@launch
                }
                noConfidentialEndpoint = false
                // With no fetcher the job throws, and the catch below marks the fetch failed.
                val fetchRecord = services.fetchRecord
                    ?: throw IllegalStateException("AttestationService is not ported \u2014 no record can be fetched; failing closed")
                warn("[refresh] fetching model=${provider.model} gpuNode=$gpuNode")
                val record = fetchRecord(base, apiKey, provider.model, provID, gpuNode)
                // A seeded degrade set mid-fetch also discards the result.
                if (isActive && attestedContext == context && !uiTestSeededDegraded) {
                    warn("[refresh] adopting record model=${record.model ?: "nil"} composePath=${record.modelComposePath ?: "nil"}")
                    adopt(record, provider, gpuNode)
                } else {
                    warn("Discarding stale attestation result (context switched mid-fetch)")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                warn("Attestation fetch failed: $e")
                // The failure only marks the current context; a cached record is left as is, and
                // once older than 600 seconds it makes recordStaleUnconfirmed true.
                if (isActive && attestedContext == context) {
                    if (attestation?.providerID == provID) warn("Keeping cached attestation")
                    attestationFetchFailed = true
                }
            } finally {
                // Only the newest attempt clears the flag; a superseded job leaves it to its
                // successor.
                if (attestationAttempt == attempt) attestationFetchInFlight = false
            }
        }
    }

    // Each setter below ticks changes, so one call publishes many ticks; e2eeMessageCount and the
    // settle bookkeeping are left as they are.
    fun clearDerivedState(resetCounts: Boolean) {
        // The provenance job is cancelled but its handle kept; provenancePending stays false as
        // long as provenanceSettled is true.
        provenanceJob?.cancel()
        dcapJob?.cancel(); dcapJob = null
        composeFilesJob?.cancel(); composeFilesJob = null
        // Compose maps are cleared after their job is cancelled so no late write repopulates them.
        composeFileFetches = emptyMap()
        composeBodies = emptyMap()
        nrasJob?.cancel(); nrasJob = null
        tlsJob?.cancel(); tlsJob = null
        // Clearing the stored record also stops the attestation getter from returning it for any
        // provider.
        attestation = null
        noConfidentialEndpoint = false
        directHostMissing = false
        modelArtifact = null
        imageProvenance = null
        provenanceUnchecked = false
        modelLayerVerification = null
        modelLayerManifest = null
        dcapVerification = null
        gpuAttestation = null
        tlsAttestation = null
        lastRequestUsedE2EE = null
        lastE2EEFailReason = null
        // Only the response counters depend on the flag; sealed-message counts are unaffected.
        if (resetCounts) {
            verifiedResponseCount = 0
            mismatchedResponseCount = 0
            gatewayTrustResponseCount = 0
        }
    }

    /** Refetches an expired or keyless record, or retries a failed fetch after the retry interval. */
    fun refreshAttestationIfStale() {
        // With no record, a retry happens only after a failed fetch.
        val record = attestation
        if (record == null) {
            val attemptedAt = attestationAttemptedAt
            // Example: a failure at 30 s ago waits; 61 s ago retries; a failure with no recorded
            // attempt retries at once. No record and no failure means a fetch is running, so
            // nothing starts.
            if (attestationFetchFailed && (attemptedAt == null ||
                    services.now().epochSecond - attemptedAt.epochSecond > ATTESTATION_RETRY_INTERVAL_SECONDS)) {
                refreshAttestation()
            }
        } else {
            // Ages are whole seconds from the seam clock.
            val age = services.now().epochSecond - record.fetchedAt.epochSecond
            val keyMissing = record.modelEd25519PubKey == null
            // A record older than 600 seconds or without an Ed25519 key is refetched; the same
            // context means the old record stays visible meanwhile.
            if (age > ATTESTATION_MAX_AGE_SECONDS || keyMissing) {
                warn("Attestation refetch: ${if (keyMissing) "Ed25519 key missing" else "stale (${age}s old)"}")
                refreshAttestation(true)
            }
        }
    }

    // ---- verifiers -----------------------------------------------------------------------

    /** Publishes image provenance for the gateway and model compose manifests. The previous
     *  verdict is handed to the walk when the provenance key is unchanged. */
    fun verifyImageProvenance(record: AttestationRecord) {
        // A new walk supersedes the old one; its token changes below so the cancelled walk cannot
        // publish.
        provenanceJob?.cancel()
        val key = provenanceKey(record)
        // The previous verdict is reused only when the provenance-relevant fields hash to the same
        // key.
        val prior = if (provenanceKey == key) imageProvenance else null
        imageProvenance = null
        provenanceUnchecked = false
        provenanceKey = key
        modelLayerVerification = null
        modelLayerManifest = null
        modelArtifact = null
        // Marked settled before the early returns, so a record with nothing to check never shows
        // as pending.
        provenanceSettled = true
        // Empty manifests are dropped; for example a record with only a gateway manifest checks
        // one ref.
        val refs = listOf(
            "gateway" to (record.composeManifest ?: ""),
            "model" to (record.gpuNodeComposeManifest ?: ""),
        ).filter { it.second.isNotEmpty() }

        // A model compose commit alone is still worth a walk even with no manifests.
        if (refs.isEmpty() && record.modelComposeCommit == null) return
        // Without a verifier the verdict stays null and settled.
        val verify = services.verifyManifests ?: return
        provenanceSettled = false
        // The walk must compare against provenanceRun before publishing; a fresh object makes
        // earlier walks stale.
        val run = Any().also { provenanceRun = it }
        provenanceJob = scope.launch { runProvenanceCheck(refs, record, verify, prior, run) }
    }

    /** A sha256 over the provenance-relevant record fields, joined with a unit separator. */
    internal fun provenanceKey(record: AttestationRecord): String =
        AttestationRecord.sha256Hex(
            listOf(
                record.composeManifest ?: "",
                record.gpuNodeComposeManifest ?: "",
                record.modelComposePath ?: "",
                record.modelComposeCommit ?: "",
                record.modelFileHash ?: "",
            ).joinToString("\u001f")
        )

    // The record is set first, which also starts the tier watch; each verifier then runs against
    // this record. Callers need not wait for any of them.
    fun adopt(record: AttestationRecord, provider: Provider, directBase: String? = null) {
        attestation = record
        verifyImageProvenance(record)
        verifyDcap(record)
        verifyGpu(record)
        verifyTls(provider, directBase)
    }

    // Compose maps are cleared with the verdict because the trust scopes built from them depend on
    // it; the DCAP pass later starts the compose pass.
    fun verifyDcap(record: AttestationRecord) {
        dcapJob?.cancel(); dcapJob = null; dcapVerification = null
        composeFilesJob?.cancel(); composeFileFetches = emptyMap(); composeBodies = emptyMap()
        val verify = services.verifyDcap ?: return
        dcapJob = scope.launch { runDcapCheck(verify, record) }
    }

    /** A verdict marking every quote the record carries as unchecked because the verifier broke. */
    internal fun couldntCheckEveryQuote(record: AttestationRecord): RecordDcapVerification {
        // The gateway slot is always unchecked; model and GPU slots are unchecked only if their
        // quotes exist.
        val unchecked = DcapVerification.Unchecked(VERIFIER_ERROR)
        // Listed entries are sized to the enclave list so listedNearScopes' size check still
        // passes on this fallback.
        val enclaves = record.modelCandidates?.enclaves ?: emptyList()
        return RecordDcapVerification(
            unchecked,
            unchecked.takeIf { !record.modelIntelQuote.isNullOrEmpty() },
            unchecked.takeIf { !record.gpuIntelQuote.isNullOrEmpty() },
            listed = enclaves.map { unchecked },
            listedManagers = enclaves.map { enclave ->
                val manager = enclave.report?.get("compose_manager_attestation") as? JsonObject
                // A manager slot is unchecked only when its report carries a string quote;
                // otherwise it stays null.
                val quote = (manager?.get("quote") as? JsonPrimitive)?.takeIf { it.isString }
                if (quote != null) unchecked else null
            },
        )
    }

    // The verdict is nulled with the job so verdictsPending treats the new check as pending.
    fun verifyGpu(record: AttestationRecord) {
        nrasJob?.cancel(); nrasJob = null; gpuAttestation = null
        // An empty payload counts as missing.
        val payload = record.nvidiaPayload?.takeIf { it.isNotEmpty() }
        // The model quote is there but its GPU evidence is not.
        val modelAbsent = payload == null && !record.modelIntelQuote.isNullOrEmpty()
        // One entry per listed enclave, in list order, even where an enclave's payload is null.
        val listed = record.modelCandidates?.enclaves?.map { it.nvidiaPayload } ?: emptyList()
        val listNonce = record.modelCandidates?.nonce
        // With nothing to send, a record that has a model quote but no GPU evidence still gets an
        // Inconclusive verdict without a job.
        if (payload == null && listed.isEmpty()) {
            if (modelAbsent) {
                gpuAttestation = NrasVerification.Inconclusive("the model's hardware attestation is unavailable.")
            }
            return
        }
        // Without an NRAS service no job starts and gpuAttestation stays null.
        val service = services.verifyNras ?: return
        val nonce = record.modelNonce
        nrasJob = scope.launch {
            val results = verifyGpuResults(payload, listed, nonce, service, listNonce)
            if (!isActive) return@launch
            // The worst verdict wins; a missing model payload adds an Inconclusive so that case
            // cannot be hidden by passing listed enclaves.
            gpuAttestation = NrasVerification.worst(
                (if (modelAbsent) listOf(NrasVerification.Inconclusive("the model's hardware attestation is unavailable."))
                else emptyList()) + results
            )
        }
    }

    // The previous verdict is nulled first so a stale TLS result is never read as current.
    fun verifyTls(provider: Provider, resolvedDirectBase: String? = null) {
        tlsJob?.cancel(); tlsJob = null; tlsAttestation = null
        val verify = services.verifyTls ?: return
        val model = provider.model
        tlsJob = scope.launch {
            val verdict = try {
                // A host resolved during the fetch is reused; otherwise it is looked up, and a
                // missing host becomes a verifier error.
                val base = resolvedDirectBase ?: services.directBase(model)
                    ?: throw IllegalStateException("no direct host for $model")
                verify(base)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                warn("[tls] verifier threw: $e")
                // Any thrown error becomes Inconclusive with VERIFIER_ERROR, which
                // e2eeDegradedReason reports verbatim.
                TlsAttestation.Inconclusive(VERIFIER_ERROR)
            }
            // A cancelled job publishes nothing.
            if (isActive) tlsAttestation = verdict
        }
    }

    // ---- derived verdicts ----------------------------------------------------------------

    val effectiveMismatchCount: Int
        get() = uiTestSeed?.mismatchCount?.takeIf { it > 0 } ?: mismatchedResponseCount

    // Checks run in order and the first match wins: a seed, then NONE cases, then a missing
    // record, then every degrading condition, and only then pending work. A known failure
    // therefore shows DEGRADED even while other verifiers are still running.
    val attestationState: AttestationState
        get() {
            // A UI-test seed bypasses all real state.
            uiTestSeed?.let { return it.state }
            val provider = activeProviderSource()
            if (provider == null || !provider.capabilities.contains(ProviderCapability.ATTESTATION)) {
                return AttestationState.NONE
            }
            if (noConfidentialEndpoint) return AttestationState.NONE
            // No record reads as VERIFYING until the fetch fails.
            val record = attestation
                ?: return if (attestationFetchFailed) AttestationState.DEGRADED else AttestationState.VERIFYING
            if (record.codeIdentityVerified == false) return AttestationState.DEGRADED
            if (modelComposeIntegrityFailed) return AttestationState.DEGRADED
            val provenance = imageProvenance
            // Provenance that is incomplete only because an image is unpublished is handled later,
            // after pending work.
            if (provenance is ManifestProvenance.Incomplete && !provenance.isUnpublishedOnly) {
                return AttestationState.DEGRADED
            }
            if (dcapVerification?.hasHardFailure == true) return AttestationState.DEGRADED
            if (nearScopeBroken || listedScopeBroken) return AttestationState.DEGRADED
            if (record.nonceEchoed == false) return AttestationState.DEGRADED
            if (record.candidatesBroken) return AttestationState.DEGRADED
            val gpu = gpuAttestation
            if (gpu != null && gpu.isHardFailure) return AttestationState.DEGRADED
            if (gpu is NrasVerification.Inconclusive || gpu is NrasVerification.ListedInconclusive) {
                return AttestationState.DEGRADED
            }
            if (tlsAttestation?.isUnverified == true) return AttestationState.DEGRADED
            if (couldntCheckHardware) return AttestationState.DEGRADED
            if (tierGaveUp) return AttestationState.DEGRADED
            if (record.modelCandidatesListFailed || listedScopeEvidenceAbsent) return AttestationState.DEGRADED
            if (recordStaleUnconfirmed) return AttestationState.DEGRADED
            // An Ed25519 public key is 32 bytes; any other length degrades.
            val key = record.modelEd25519PubKey ?: return AttestationState.DEGRADED
            if (key.size != 32) return AttestationState.DEGRADED
            // A plain last request degrades even with a good record.
            if (lastRequestUsedE2EE == false) return AttestationState.DEGRADED
            val quote = record.modelQuoteVerification ?: return AttestationState.DEGRADED
            if (!quote.isVerified) return AttestationState.DEGRADED
            if (record.e2eeKeyBoundToModelTEE == false) return AttestationState.DEGRADED
            // Pending work is reported only after every degrading check has passed.
            if (verdictsPending) return AttestationState.VERIFYING
            // Unpublished-only provenance degrades softly once nothing is pending.
            if (provenance != null && provenance.isUnpublishedOnly) return AttestationState.DEGRADED
            if (provenance == null && !provenanceSettled && provenanceJob != null) return AttestationState.VERIFYING
            // An unknown tier keeps the state at VERIFYING instead of OK.
            if (activeProviderSource()?.let { NearAIModelCatalog.confidentiality(it.model) } ==
                NearAIModelCatalog.Confidentiality.UNKNOWN) {
                return AttestationState.VERIFYING
            }
            return AttestationState.OK
        }

    /** The user-facing reason the seal is degraded, or null. */
    val e2eeDegradedReason: String?
        get() {
            // The first matching reason wins, in an order close to but not the same as
            // attestationState; for example a stale record reports the server message before any
            // DCAP failure.
            val provider = activeProviderSource()
            if (provider == null || !provider.capabilities.contains(ProviderCapability.ATTESTATION)) return null
            // Without a record the reason comes only from the fetch outcome.
            val record = attestation ?: return when {
                directHostMissing -> "near.ai lists no confidential host for this model yet."
                attestationFetchFailed -> "couldn't reach the attestation server."
                else -> null
            }
            if (recordStaleUnconfirmed) return "couldn't reach the attestation server."
            val dcap = dcapVerification
            if (dcap != null && dcap.hasHardFailure) {
                // A hard failure on the gateway, model or GPU quote reads as an Intel DCAP
                // failure; otherwise it came from a listed enclave.
                return if (listOf(dcap.gateway, dcap.model, dcap.gpu).any { it != null && it.isHardFailure })
                    "the hardware quote failed intel dcap verification."
                else "another enclave near.ai lists for this model failed verification."
            }
            if (record.codeIdentityVerified == false) return "the running code doesn't match the attested manifest."
            // The primary scope's break reason outranks any listed one.
            nearScope?.hardBreakReason?.let { return it }
            (listedNearScopes ?: emptyList()).firstNotNullOfOrNull { it.listedHardBreakReason }?.let { return it }
            if (modelComposeIntegrityFailed) {
                return if (nearScope?.deployLogBinding == DeployLogBinding.Bound)
                    "the running recipe doesn't match the signed action log, so the launched configuration is unverified."
                else "the running recipe doesn't match the action log, so the launched configuration is unverified."
            }
            // An unpublished image still reports this even though the send stays sealed.
            if (unpublishedOnlyButE2EEIntact) return "an image has no published attestation. the send is still sealed."
            if (imageProvenance is ManifestProvenance.Incomplete) {
                return "an image couldn't be traced to near.ai's published source."
            }
            if (record.nonceEchoed == false) return "the attestation didn't echo this session's nonce (possible replay)."
            record.candidatesReason?.let { return it }
            // Something could not be checked: decide whether the gap is a quote, a scope binding,
            // or only a listed enclave.
            if (couldntCheckHardware) {
                val checked = dcapVerification
                val quoteUnchecked = checked != null &&
                    listOf(checked.gateway, checked.model, checked.gpu).any { it != null && it.isUnchecked }
                // If no primary quote or scope binding is unchecked, the gap must come from a
                // listed enclave and reads as unfinished.
                if (!quoteUnchecked &&
                    nearScope?.deployLogBinding != DeployLogBinding.Unchecked &&
                    listedNearScopes?.any { it.deployLogBinding == DeployLogBinding.Unchecked } != true) {
                    return KeyCustodyCopy.listedSentence(KeyCustodyCopy.Listed.UNFINISHED)
                }
                // A verifier crash reads as VERIFIER_BROKE; any other unchecked reason reads as
                // Intel being unreachable.
                return if (dcapVerification?.uncheckedReason == VERIFIER_ERROR) VERIFIER_BROKE else INTEL_UNREACHABLE
            }
            val gpu = gpuAttestation
            val tls = tlsAttestation
            // Verifier errors are returned as the raw VERIFIER_ERROR text.
            if (gpu is NrasVerification.Inconclusive && gpu.reason == VERIFIER_ERROR) return VERIFIER_ERROR
            if (tls is TlsAttestation.Inconclusive && tls.reason == VERIFIER_ERROR) return VERIFIER_ERROR
            if (gpu is NrasVerification.Inconclusive && gpu.reason == "the model's hardware attestation is unavailable.") {
                return "the model's hardware attestation is unavailable."
            }
            if (gpu is NrasVerification.ListedFailed) {
                return "another enclave near.ai lists for this model failed verification."
            }
            if (gpu is NrasVerification.ListedInconclusive) {
                return KeyCustodyCopy.listedSentence(KeyCustodyCopy.Listed.UNFINISHED)
            }
            // Hard failure versus unreachable picks the wording.
            if (gpu != null && !gpu.isVerified) {
                return if (gpu.isHardFailure) "nvidia gpu attestation failed verification."
                else "nvidia gpu attestation couldn't be completed (service unreachable)."
            }
            if (tls != null && tls.isUnverified) {
                return if (tls.isHardFailure) "the model node's tls certificate doesn't match its attestation."
                else "galdator couldn't check the model node's tls certificate (unreachable)."
            }
            // A plain send reports its recorded failure text, when one exists.
            if (lastRequestUsedE2EE == false) {
                lastE2EEFailReason?.let { return it }
            }
            val key = record.modelEd25519PubKey
            // Same key checks as attestationState, in the same order.
            if (key == null || key.size != 32) return "the model's encryption key is unavailable."
            val quote = record.modelQuoteVerification ?: return "the encryption key isn't bound to verified hardware."
            if (!quote.isVerified) return "the model's hardware attestation failed verification."
            if (record.e2eeKeyBoundToModelTEE == false) return "the encryption key isn't bound to verified hardware."
            if (record.modelCandidatesListFailed) {
                return "galdator couldn't load near.ai's list of enclaves for this model."
            }
            if (listedScopeEvidenceAbsent) return "the model's hardware attestation is unavailable."
            // The tier give-up is the last reason considered.
            if (tierGaveUp) return TIER_REASON
            return null
        }

    // The exact sentence is compared, so its wording in e2eeDegradedReason and here must change
    // together.
    val enclaveListFailedAsks: Boolean
        get() {
            // A refetch still running over this record suppresses the ask.
            val refetching = attestationFetchInFlight && attestationJob?.isCancelled == false
            val record = attestation
            return record != null && record.modelCandidatesListFailed && !verdictsPending && !refetching &&
                softButSealed &&
                e2eeDegradedReason == "galdator couldn't load near.ai's list of enclaves for this model."
        }

    /** The record has expired and the refetch failed. */
    val recordStaleUnconfirmed: Boolean
        get() {
            // Needs both a failed refetch and a record past the 600-second limit; for example 700
            // s old with a failure gives true.
            val record = attestation ?: return false
            return attestationFetchFailed &&
                services.now().epochSecond - record.fetchedAt.epochSecond > ATTESTATION_MAX_AGE_SECONDS
        }

    // Incomplete provenance that is not merely unpublished, with an otherwise intact E2EE binding.
    val provenanceBlockedButE2EEIntact: Boolean
        get() {
            val incomplete = imageProvenance as? ManifestProvenance.Incomplete
            return incomplete != null && !incomplete.isUnpublishedOnly && e2eeBindingIntact
        }

    // Also requires that the tier lookup did not give up and the enclave list is whole.
    val unpublishedOnlyButE2EEIntact: Boolean
        get() {
            val provenance = imageProvenance
            return provenance != null && provenance.isUnpublishedOnly && e2eeBindingIntact && !tierGaveUp &&
                attestation?.modelCandidatesListFailed != true && !listedScopeEvidenceAbsent
        }

    /** The E2EE key is bound to verified hardware and no verifier contradicts it. */
    val e2eeBindingIntact: Boolean
        get() {
            // Repeats attestationState's hardware and key checks, without the pending, tier,
            // staleness or last-request checks.
            val record = attestation ?: return false
            if (dcapVerification?.hasHardFailure == true) return false
            if (couldntCheckHardware) return false
            if (nearScopeBroken || listedScopeBroken) return false
            if (modelComposeIntegrityFailed) return false
            if (record.codeIdentityVerified == false) return false
            if (record.nonceEchoed == false) return false
            if (record.candidatesBroken) return false
            val key = record.modelEd25519PubKey ?: return false
            if (key.size != 32) return false
            val quote = record.modelQuoteVerification
            if (quote == null || !quote.isVerified) return false
            if (record.e2eeKeyBoundToModelTEE == false) return false
            val gpu = gpuAttestation
            if (gpu != null && gpu.isHardFailure) return false
            if (gpu is NrasVerification.Inconclusive || gpu is NrasVerification.ListedInconclusive) return false
            // Only a TLS verdict that is unverified breaks the binding; a missing one does not.
            return tlsAttestation?.isUnverified != true
        }

    // Soft degradations such as unreachable services, inconclusive verdicts, a staleness timeout
    // or a tier give-up return false here.
    val degradeIsHardFailure: Boolean
        get() {
            // A seed dictates the answer regardless of state.
            uiTestSeed?.let { return it.hardFailure }
            if (attestationState != AttestationState.DEGRADED) return false
            val record = attestation ?: return false
            if (record.codeIdentityVerified == false) return true
            if (modelComposeIntegrityFailed) return true
            if (dcapVerification?.hasHardFailure == true) return true
            if (nearScopeBroken || listedScopeBroken) return true
            if (record.nonceEchoed == false) return true
            if (record.candidatesBroken) return true
            if (gpuAttestation?.isHardFailure == true) return true
            if (tlsAttestation?.isHardFailure == true) return true
            // Key-related failures count as hard only when the record carries a key; a record with
            // no key gives a soft degrade.
            if (record.modelEd25519PubKey != null) {
                if (lastRequestUsedE2EE == false) return true
                val quote = record.modelQuoteVerification ?: return true
                if (!quote.isVerified) return true
                if (record.e2eeKeyBoundToModelTEE == false) return true
            }
            return false
        }

    // A sealed model that went out plain always asks first.
    val sendPolicy: TrustSendPolicy
        get() {
            if (sealedModelWentPlain) return TrustSendPolicy.CONFIRM
            val policy = TrustVerdict.sendPolicy(requiresE2EEConfirmation, degradeIsHardFailure)
            // An otherwise allowed send still asks when provenance was never checked.
            if (policy == TrustSendPolicy.ALLOW && provenanceUncheckedAsks) return TrustSendPolicy.CONFIRM
            return policy
        }

    // True when any DCAP quote or any primary or listed deploy-log binding could not be checked.
    val couldntCheckHardware: Boolean
        get() = dcapVerification?.hasUnchecked == true ||
            nearScope?.deployLogBinding == DeployLogBinding.Unchecked ||
            listedNearScopes?.any { it.deployLogBinding == DeployLogBinding.Unchecked } == true

    // Degraded only softly, not blocked by provenance, and able to seal.
    val softButSealed: Boolean
        get() = !degradeIsHardFailure && !provenanceBlockedButE2EEIntact && currentPeerExists()

    // ---- settle bookkeeping --------------------------------------------------------------

    /** Marks a sealed send made while verifiers were pending; returns its pending key. */
    fun sentBeforeConfirmedMark(sealed: Boolean): String? {
        // Only sealed sends made while something is still pending need tracking; the returned
        // "pending|key" is what callers use for the send.
        if (!sealed || !sendPending) return null
        val record = attestation ?: return null
        val key = recordKeyOf(record)
        awaitingSettle.add(key)
        return "pending|$key"
    }

    // For example fetchedAt at 5000 ms and nonce "AB12" give "5000|ab12"; a record with no nonce
    // gives "5000|".
    private fun recordKeyOf(record: AttestationRecord): String {
        // The gateway nonce is preferred over the GPU nonce, and lowercasing with the root locale
        // keeps keys stable across device locales.
        val nonce = (record.gatewayNonce ?: record.gpuNonce ?: "").lowercase(Locale.ROOT)
        return "${record.fetchedAt.toEpochMilli()}|$nonce"
    }

    /** Settles every awaiting record whose verifiers are done (or that is no longer current) as
     *  "pass", "hardFail" or "unsettled", releasing its held E2EE messages on a pass. */
    private fun settleDue() {
        // Called from every touch(), so it must return quickly when no send is waiting.
        if (awaitingSettle.isEmpty()) return
        val currentKey = attestation?.let(::recordKeyOf)
        val provider = activeProviderSource()
        val attested = provider != null && provider.capabilities.contains(ProviderCapability.ATTESTATION)
        // A copy is iterated because keys are removed inside the loop.
        for (key in awaitingSettle.toList()) {
            // The same pending test as verdictsPending plus any send-pending state; it does not
            // depend on the key.
            val stillPending = dcapJob != null && dcapVerification == null ||
                nrasJob != null && gpuAttestation == null ||
                tlsJob != null && tlsAttestation == null ||
                composeFilesPending ||
                attested && sendPending
            // Only the current record under an attested provider keeps waiting; replaced records
            // or switched providers settle at once.
            if (key == currentKey && attested && stillPending) continue
            awaitingSettle.remove(key)
            // Records that are no longer current settle as "unsettled", which drops their held
            // messages.
            var outcome = "unsettled"
            if (key == currentKey && attested) {
                if (degradeIsHardFailure) outcome = "hardFail"
                else if (sendPolicy == TrustSendPolicy.ALLOW) outcome = "pass"
            }
            val held = heldE2EE.remove(key) ?: 0
            // Held messages are added to the sealed count only on a pass.
            if (outcome == "pass") e2eeMessageCount += held
            // A hard-failed key blocks later sealed messages under it from being counted.
            if (outcome == "hardFail") failedRecords.add(key)
            onRecordSettled?.invoke(key, outcome)
        }
    }

    // ---- confirmations -------------------------------------------------------------------

    fun confirmationKey(pending: Boolean): String? {
        // Built from the same fetchedAt and nonce as the record key, but with the reason appended
        // so a different reason needs a fresh confirmation.
        val record = attestation ?: return null
        val nonce = record.gatewayNonce ?: record.gpuNonce ?: ""
        val base = "${record.fetchedAt.toEpochMilli()}|$nonce"
        val pendingTag = if (pendingKind == PendingKind.PROVENANCE) "provenancePending" else "pending"
        // While pending and not already asking, the reason is the pending tag; otherwise it is the
        // degraded reason, the unchecked-provenance tag, or an empty string.
        val reason = if (pending && sendPolicy != TrustSendPolicy.CONFIRM) {
            pendingTag
        } else {
            e2eeDegradedReason ?: if (provenanceUncheckedAsks) "provenanceUnchecked" else ""
        }
        return "$base|$reason"
    }

    fun hasConfirmed(pending: Boolean): Boolean {
        // Confirmations never cover a sealed model that went plain; that case is handled through
        // sealedModels instead.
        if (sealedModelWentPlain) return false
        val key = confirmationKey(pending) ?: return false
        return key in confirmedDegrades
    }

    // A plain-sent sealed model is accepted only when the downgrade question was actually shown.
    fun rememberConfirmation(pending: Boolean, downgradeAskShown: Boolean = false) {
        if (sealedModelWentPlain) {
            if (downgradeAskShown) {
                val active = activeProvider
                if (active != null) {
                    // Accepting the model in sealedModels ends the went-plain override for it.
                    sealedModels.accept(active.model)
                    touch()
                }
            }
        } else {
            // Each call adds the current key; confirming a pending state and later a degraded one
            // gives two keys.
            confirmationKey(pending)?.let {
                confirmedDegrades.add(it)
                touch()
            }
        }
    }

    val sendPolicyAfterConfirmations: TrustSendPolicy
        get() {
            // A past confirmation of the current non-pending key lifts a CONFIRM to ALLOW.
            if (sendPolicy == TrustSendPolicy.CONFIRM && hasConfirmed(false)) return TrustSendPolicy.ALLOW
            return sendPolicy
        }

    val requiresE2EEConfirmation: Boolean
        get() {
            val provider = activeProviderSource()
            if (provider == null || !provider.capabilities.contains(ProviderCapability.ATTESTATION)) return false
            // Unpublished-only provenance on an intact binding does not need a confirmation unless
            // the record is stale or the degrade is hard.
            if (unpublishedOnlyButE2EEIntact && !recordStaleUnconfirmed && !degradeIsHardFailure) return false
            return attestationState == AttestationState.DEGRADED
        }

    // ---- nested types --------------------------------------------------------------------

    companion object {
        /**
         * 600 seconds, the age past which a record is refetched.
         */
        const val ATTESTATION_MAX_AGE_SECONDS = 600L
        /**
         * Minimum gap before retrying a failed fetch with no record.
         */
        const val ATTESTATION_RETRY_INTERVAL_SECONDS = 60L
        const val INTEL_UNREACHABLE = "intel's hardware check couldn't be completed (service unreachable)."
        /**
         * Poll step for settleVerifiers.
         */
        private const val SETTLE_POLL_MS = 100L
        /**
         * How long an unknown tier is waited on before giving up.
         */
        const val TIER_DEADLINE_MS = 20000L
        const val TIER_REASON =
            "near.ai's model list didn't load, so galdator couldn't confirm this model runs on its own hardware."
        const val VERIFIER_BROKE = "a hardware check broke inside galdator."
        const val VERIFIER_ERROR = "this check failed inside galdator, so it proves nothing."
        /**
         * Gaps before the second and third tier loads.
         */
        private val TIER_RETRY_DELAYS_MS = listOf(2000L, 4000L)

        /** Own-fleet (or not yet known) models without a direct host degrade; others are ordinary. */
        fun outcomeWhenNoDirectHost(model: String): MissingHostOutcome =
            when (NearAIModelCatalog.confidentiality(model)) {
                // Own-fleet and unknown-tier models degrade without a host, since an unknown tier
                // may still be own-fleet.
                NearAIModelCatalog.Confidentiality.TEE_OWN,
                NearAIModelCatalog.Confidentiality.UNKNOWN -> MissingHostOutcome.DEGRADED
                NearAIModelCatalog.Confidentiality.TEE_THIRD_PARTY,
                NearAIModelCatalog.Confidentiality.PROXIED -> MissingHostOutcome.ORDINARY
            }
    }

    // How refreshAttestation treats a model with no direct host.
    enum class MissingHostOutcome { DEGRADED, ORDINARY }

    // The kind of work a send is waiting on.
    enum class PendingKind { HARDWARE, PROVENANCE }

    // The status is preferred over the message when shown to the user.
    data class RequestError(val httpStatus: Int?, val userMessage: String)

    /** The injectable network and verifier seam. */
    class Services(
        val directBase: suspend (String) -> String? = { AttestationService.directBase(it) },
        val fetchRecord: (suspend (String, String, String, String, String) -> AttestationRecord)? =
            AttestationService.recordFetcher(),
        val fetchModelLayerManifest: (suspend (String, String, String) -> ModelLayerFetch)? =
            { repo, path, commit -> AttestationService.fetchModelLayerManifest(repo, path, commit) },
        val verifyManifests: (suspend (List<Pair<String, String>>) -> ManifestProvenance)? =
            { ManifestVerification.verify(it) },
        val scopeManifest: (String, String?) -> String = { inner, model -> PlaintextExposure.scoped(inner, model) },
        val parseArtifact: (String, String?) -> ModelArtifact? = { yaml, model -> ModelArtifact.parse(yaml, model) },
        val verifyDcap: (suspend (AttestationRecord) -> RecordDcapVerification)? =
            DcapService(IntelPcsCollateralProvider())::verify,
        val verifyNras: (suspend (String, String?) -> NrasVerification)? = NrasService()::verify,
        val verifyTls: (suspend (String) -> TlsAttestation)? = TlsAttestationVerifier()::verify,
        val skipLiveAttestation: Boolean = false,
        val now: () -> Instant = { Instant.now() },
        val fetchTiers: (suspend () -> Boolean)? = null,
        val tierDeadlineMs: Long? = TIER_DEADLINE_MS,
    )

    // A fixed state for UI tests; attestationState, degradeIsHardFailure and
    // effectiveMismatchCount read it ahead of live state.
    data class UiTestSeed(
        val state: AttestationState,
        val hardFailure: Boolean = false,
        val mismatchCount: Int = 0,
        val suppressLiveAttestation: Boolean = false,
    ) {
        companion object {
            /**
             * Unknown or null names give no seed.
             */
            fun of(raw: String?): UiTestSeed? = when (raw) {
                "verifying" -> UiTestSeed(AttestationState.VERIFYING)
                "mismatch" -> UiTestSeed(AttestationState.OK, mismatchCount = 1)
                "hardFailure" -> UiTestSeed(AttestationState.DEGRADED, hardFailure = true)
                "e2eeUnavailable" -> UiTestSeed(AttestationState.OK, suppressLiveAttestation = true)
                "ok" -> UiTestSeed(AttestationState.OK)
                "none" -> UiTestSeed(AttestationState.NONE)
                else -> null
            }
        }
    }
}
