package ai.galdator.app

import ai.galdator.confidential.AttestationState
import ai.galdator.confidential.AttestationSummary
import ai.galdator.confidential.AuditIndex
import ai.galdator.confidential.AuditVerdictClass
import ai.galdator.confidential.ChatPath
import ai.galdator.confidential.ComposeManagerSeat
import ai.galdator.confidential.ConfidentialSession
import ai.galdator.confidential.DeployLog
import ai.galdator.confidential.EnclaveGroup
import ai.galdator.confidential.EnclaveGrouping
import ai.galdator.confidential.EverydayAuditState
import ai.galdator.confidential.ImageEntry
import ai.galdator.confidential.ModelCandidates
import ai.galdator.confidential.ModelNodeAuditPath
import ai.galdator.confidential.NearTrustScope
import ai.galdator.confidential.TrustChipMode
import ai.galdator.confidential.TrustScopeText
import ai.galdator.confidential.TrustSendPolicy
import ai.galdator.confidential.TrustVerdict
import ai.galdator.confidential.everydayAuditState
import ai.galdator.confidential.selfVerifyScript
import ai.galdator.confidential.tierDowngradeAsk
import ai.galdator.confidential.getVerificationRun
import ai.galdator.confidential.withRunningManager
import ai.galdator.providers.LocalModelCatalog
import ai.galdator.providers.Provider

import java.util.Locale

/*
 * TrustPresentation — composes the attestation primitives of a confidential session
 * into one snapshot that the trust sheet renders.
 */

// Static:
// What still has to be trusted even when every check passes.
val RESIDUAL_TRUST = listOf(
    "you trust that the model reads your messages in the clear inside the enclave — and that no one outside it (near.ai included) can.",
    "you trust that near.ai’s open-source code is benign — it’s public, so anyone can read it.",
    "you trust Intel’s and NVIDIA’s hardware roots and their attestation services.",
)

// Public:
/** Public source of the cloud verifier. */
const val CLOUD_VERIFIER_URL = "https://github.com/nearai/nearai-cloud-verifier"

// CoreFunctions:
/**
 * Derives everything the trust sheet renders from the session's current state.
 * The chip is computed against the session's chip state, which may differ from the
 * live attestation state.
 */
internal fun trustSnapshot(
    session: ConfidentialSession,
    provider: Provider?,
    timedOut: Boolean = false,
    audit: AuditIndex? = null,
): TrustSnapshot {
    val state = session.attestationState
    val node = modelNodeAudit(session, audit)
    val summary = AttestationSummary(
        attestation = session.attestation,
        state = state,
        timedOut = timedOut,
        provider = provider,
        lastRequestUsedE2EE = session.lastRequestUsedE2EE,
        lastE2EEFailReason = session.lastE2EEFailReason,
        verifiedResponseCount = session.verifiedResponseCount,
        mismatchedResponseCount = session.effectiveMismatchCount,
        attestationFetchFailed = session.attestationFetchFailed,
        gatewayTrustResponseCount = session.gatewayTrustResponseCount,
        imageProvenance = session.imageProvenance,
        dcapVerification = session.dcapVerification,
        nrasVerification = session.gpuAttestation,
        listedTrustScopes = session.listedNearScopes,
        tlsAttestation = session.tlsAttestation,
        modelLayerVerification = session.modelLayerVerification,
        degradeIsHardFailure = session.degradeIsHardFailure,
        e2eeIntact = session.e2eeBindingIntact,
        provenanceUnchecked = session.provenanceUnchecked,
        deadlinePassed = session.tierGaveUp,
        auditState = node.state,
        leaksExposure = node.leaksExposure,
    )

    val modelName = modelDisplayName(session, provider)
    // Fallback name used in the none panel and verdict texts when there is no provider.
    val providerName = provider?.name ?: "this provider"
    // A null provider is neither local nor self-hosted, so a none state falls through to the
    // generic provider panel.
    val onDevice = provider?.isLocal == true
    val selfHosted = provider?.isSelfHosted == true

    val verdictInput = TrustVerdict.Input(
        attestationState = state,
        requiresConfirmation = session.requiresE2EEConfirmation,
        degradeIsHardFailure = session.degradeIsHardFailure,
        mismatchedResponseCount = session.effectiveMismatchCount,
        modelName = modelName,
        quant = session.modelArtifact?.quant,
        providerDisplayName = providerName,
        isLocal = onDevice,
        isSelfHosted = selfHosted,
        e2eeKeyBound = summary.e2eeKeyBound,
        provenanceUnchecked = session.provenanceUnchecked,
        hardwareChecksPending = summary.hardwareChecksPending,
        listedEnclaves = summary.listedEnclaves,
        provenanceState = summary.provenanceState,
        provenanceDetail = summary.provenanceDetail,
        responseSigState = summary.responseSigState,
        hasSigningAddress = session.attestation?.signingAddress != null,
        quantDrift = session.modelArtifact?.quantDrift == true,
        auditState = node.state,
        deviceBoundary = "your phone",
        deviceSubject = "your phone",
        e2eeDegradedReason = session.e2eeDegradedReason,
        unpublishedButSealed = session.unpublishedOnlyButE2EEIntact,
        leaksExposure = node.leaksExposure,
    )
    val v = TrustVerdict.make(verdictInput)

    // If the chip state differs from the live state, recompute the chip mode from the
    // basic facts only, against the chip state.
    val chipState = session.chipState
    // The verdict above uses the live state, but the chip follows the session's chip state. When
    // they differ, the chip mode is recomputed from the basic facts only, and the detail inputs
    // are not passed.
    val confirmedChipMode: TrustChipMode = if (chipState == state) {
        v.chipMode
    } else {
        val chipInput = TrustVerdict.Input(
            attestationState = chipState,
            requiresConfirmation = session.requiresE2EEConfirmation,
            degradeIsHardFailure = session.degradeIsHardFailure,
            mismatchedResponseCount = session.effectiveMismatchCount,
            modelName = modelName,
            quant = session.modelArtifact?.quant,
            providerDisplayName = providerName,
            isLocal = onDevice,
            isSelfHosted = selfHosted,
        )
        TrustVerdict.chipMode(chipInput)
    }

    // Built against chipState, not the live state, to agree with confirmedChipMode.
    val model = TrustChipModel.from(
        mode = confirmedChipMode,
        state = chipState,
        unpublishedButSealed = session.unpublishedOnlyButE2EEIntact,
        softButSealed = !session.degradeIsHardFailure && session.softButSealed,
    )

    // An OK header must not read green while the everyday audit reports leaks;
    // show the advisory tone instead.
    val rubricTone = summary.headerSeverity
    // LEAKS only lowers an OK header to ADVISORY; ADVISORY, FAILED and NEUTRAL headers are mapped
    // unchanged.
    val tone = if (rubricTone == AttestationSummary.HeaderSeverity.OK &&
        node.state == EverydayAuditState.LEAKS
    ) {
        TrustTone.ADVISORY
    } else when (rubricTone) {
        AttestationSummary.HeaderSeverity.OK -> TrustTone.OK
        AttestationSummary.HeaderSeverity.ADVISORY -> TrustTone.ADVISORY
        AttestationSummary.HeaderSeverity.FAILED -> TrustTone.FAILED
        AttestationSummary.HeaderSeverity.NEUTRAL -> TrustTone.NEUTRAL
    }

    // The meta line under the status.
    val metaLine = TrustChain.metaLine(
        state = state,
        isPaused = session.requiresE2EEConfirmation,
        timestampText = summary.timestampText(),
        attestation = session.attestation,
    )

    // The expert chain rows.
    val jump = TrustChain.expert(
        attestation = session.attestation,
        state = state,
        summary = summary,
        artifact = session.modelArtifact,
        modelName = modelName,
    )

    // The explanatory panel, only for the none state.
    val noneScreen = if (state == AttestationState.NONE) {
        noneScreen(
            session = session,
            provider = provider,
            modelName = modelName,
            providerName = providerName,
            onDevice = onDevice,
            selfHosted = selfHosted,
        )
    } else null

    // The decision title, message, choices and send-anyway label.
    // A pending tier-downgrade ask takes precedence over the general E2EE ask.
    val tierAsk = session.tierDowngradeAsk
    val effectiveHard = session.degradeIsHardFailure
    // A pending tier-downgrade ask wins, and the general E2EE ask is built only when there is
    // none. hasVisibleDowngradeAsk below mirrors this.
    val step = tierAsk?.let { E2EEAsk.tierDowngrade(it) }
        ?: E2EEAsk.make(
            hardFailure = effectiveHard,
            pendingAsk = session.pendingKind,
            provenanceUnchecked = session.provenanceUncheckedAsks,
            softButSealed = session.softButSealed,
            provenanceBlocked = session.provenanceBlockedButE2EEIntact,
            cause = session.e2eeDegradedReason.orEmpty(),
            tierGaveUp = session.tierGaveUp,
            enclaveListFailed = session.enclaveListFailedAsks,
        )

    // The none state has no attestation chain to explain, so it gets empty sections, and the
    // verification list below is empty too.
    val sections = if (state == AttestationState.NONE) {
        ExpertSections()
    } else {
        // Falls back to the shared index when no audit was passed. modelNodeAudit got the null,
        // though, so the node audit state stays empty while these sections still use an index.
        ExpertSections.make(
            session = session,
            summary = summary,
            modelName = modelName,
            providerName = providerName,
            audit = audit ?: AuditIndex.shared,
        )
    }

    val gate = session.sendPolicyAfterConfirmations
    // Sending is blocked either by a BLOCK verdict or by a stale, unconfirmed record, even when
    // the verdict allows sending. The send label is the first SendAnyway choice's label, or null
    // when the step offers none.
    return TrustSnapshot(
        state = state,
        summary = summary,
        verdict = v,
        chip = model,
        isPaused = session.requiresE2EEConfirmation,
        modelName = modelName,
        providerDisplayName = providerName,
        heroTone = tone,
        metaLine = metaLine,
        none = noneScreen,
        alertTitle = step.title,
        alertMessage = step.message,
        bypassLabel = step.choices.firstOrNull { it is E2EESendChoice.SendAnyway }?.label,
        e2eeDegradedReason = session.e2eeDegradedReason,
        sendChoices = step.choices,
        proof = if (state == AttestationState.NONE) emptyList() else summary.getVerificationRun(),
        expertNodes = jump,
        reportText = summary.shareText(
            session.e2eeMessageCount,
            session.verifiedResponseCount,
            session.mismatchedResponseCount,
            session.gatewayTrustResponseCount,
        ),
        selfVerifyScript = summary.selfVerifyScript,
        expert = sections,
        composerPolicy = gate,
        chainHalted = v.sendPolicy == TrustSendPolicy.BLOCK || session.recordStaleUnconfirmed,
        askIsTierDowngrade = tierAsk != null,
    )
}

// CoreFunctions:
/**
 * The name shown for the model: the attested base model name when present, else the
 * local catalog's display name, else the last non-empty path segment of the
 * provider's model id.
 */
internal fun modelDisplayName(
    session: ConfidentialSession,
    provider: Provider?,
): String {
    // An empty base model name counts as absent. The attested name is used only while an
    // attestation exists.
    val card = session.modelArtifact?.let { artifact -> artifact.baseModelName?.takeIf { it.isNotEmpty() } }
    if (card != null && session.attestation != null) return card
    // The return inside the inline let exits modelDisplayName. An id the catalog doesn't know
    // falls through to the provider's model id.
    provider?.localModelID?.let { id -> LocalModelCatalog.model(id)?.let { return it.displayName } }
    val raw = provider?.model ?: "the model"
    // Takes the last non-empty segment, e.g. "org/model-7b" gives "model-7b" and "org/model/"
    // gives "model". A string with no non-empty segment, such as "/", is returned as is. With no
    // provider the result is "the model".
    return raw.split('/').lastOrNull { it.isNotEmpty() } ?: raw
}

// CoreFunctions:
/**
 * Derive the everyday node audit from the session's attestation: the primary enclave
 * group plus every listed enclave. Without an attestation, an audit index or a primary
 * group the state stays empty.
 */
internal fun modelNodeAudit(
    session: ConfidentialSession,
    audit: AuditIndex?,
): ModelNodeAudit {
    /**
     * Without an attestation or an index there is nothing to audit, so the state is null and the
     * sheet shows no audit at all, which is distinct from INCOMPLETE.
     */
    if (session.attestation == null || audit == null) return ModelNodeAudit(null, null)
    val primary = EnclaveGrouping(
        attestation = session.attestation,
        imageProvenance = session.imageProvenance,
        modelLayerManifest = session.modelLayerManifest,
        modelLayerVerification = session.modelLayerVerification,
        audit = audit,
    ).groups().firstOrNull { it.primary } ?: return ModelNodeAudit(null, null)
    val route = session.nearScope?.chatPath
    val running = session.nearScope?.runningServices
        ?.mapNotNull { ChatPath.sourceOf(it) } ?: emptyList()
    val manager = session.nearScope?.composeManager
    /**
     * hasAttestation is true because a null attestation already returned above.
     */
    return modelNodeAuditOver(
        group = primary,
        hasAttestation = true,
        chatPath = route,
        runningSources = running,
        composeManager = manager,
        listed = session.attestation?.modelCandidates,
        listFailed = session.attestation?.modelCandidatesListFailed == true,
        listedScopes = session.listedNearScopes,
        audit = audit,
    )
}

// CoreFunctions:
/**
 * Roll up the everyday audit state of [group] and of every listed enclave; the worst
 * state wins. Only images that handle plaintext, or are local or guest-OS images, are
 * considered. A failed candidate list adds an incomplete reading. Listed enclaves get
 * their own scopes only when the scope list matches the enclave list in size.
 */
internal fun modelNodeAuditOver(
    group: EnclaveGroup?,
    hasAttestation: Boolean,
    chatPath: ChatPath.Result?,
    runningSources: List<DeployLog.Source>,
    composeManager: ComposeManagerSeat?,
    listed: ModelCandidates.Listed? = null,
    listFailed: Boolean = false,
    listedScopes: List<NearTrustScope>? = null,
    audit: AuditIndex,
): ModelNodeAudit {
    if (!hasAttestation || group == null) return ModelNodeAudit(null, null)
    // Only images on the plaintext path, local images and guest-OS images count toward the
    // everyday claim.
    val onPath = group.images.filter {
        it.plaintextRole != null || it.kind == ImageEntry.Kind.LOCAL || it.kind == ImageEntry.Kind.GUEST_OS
    }
    // No on-path images means no audit state, not INCOMPLETE.
    if (onPath.isEmpty()) return ModelNodeAudit(null, null)
    // The image audit URLs plus the group's config and recipe audit URLs.
    val primaryReading = nodeAuditRollup(
        base = onPath.mapNotNull { it.auditURL } + listOfNotNull(group.configAuditURL, group.recipe?.auditURL),
        covered = onPath.all { coversForEveryday(it) },
        chatPath = chatPath, runningSources = runningSources,
        wholeHost = false,
        composeManager = composeManager,
        audit = audit,
    )
    // The primary reading goes first, so when several readings leak, worstAudit keeps the
    // primary's exposure line.
    val acc = mutableListOf(primaryReading)
    // A failed candidate list adds an INCOMPLETE reading, so the roll-up can be at best INCOMPLETE
    // even when every reviewed image passes; only LEAKS outranks it.
    if (listFailed) {
        acc += ModelNodeAudit(EverydayAuditState.INCOMPLETE, null)
    }
    val enclaves = listed?.enclaves ?: emptyList()
    if (enclaves.isNotEmpty()) {
        // Scopes are matched to enclaves by index, so they are used only when both lists have the
        // same size. On any size mismatch every listed enclave gets no scope and reads INCOMPLETE
        // at the top of listedAuditState.
        val scopes = if (listedScopes != null && listedScopes.size == enclaves.size) listedScopes else null
        enclaves.forEachIndexed { idx, enclave ->
            acc += listedAuditState(enclave, scopes?.get(idx), audit)
        }
    }
    return worstAudit(acc)
}

/** The audit state over the on-path image URLs. A stale audit index yields incomplete;
 *  on leaks, the exposure summary of the first leaking URL is attached. */
private fun nodeAuditRollup(
    base: List<String>,
    covered: Boolean,
    chatPath: ChatPath.Result?,
    runningSources: List<DeployLog.Source>,
    wholeHost: Boolean,
    composeManager: ComposeManagerSeat?,
    audit: AuditIndex,
): ModelNodeAudit {
    val pathImages = ModelNodeAuditPath.onPath(
        urls = base,
        chatPath = chatPath,
        runningSources = runningSources,
        audit = audit,
        wholeHost = wholeHost,
    )
    // A stale index short-circuits to INCOMPLETE after the path is resolved but before any verdict
    // is read, so a stale index never yields LEAKS or an exposure line.
    if (!audit.isFreshForEveryday()) {
        return ModelNodeAudit(EverydayAuditState.INCOMPLETE, null)
    }
    val verdicts = pathImages.map { audit.verdictClass(it) }
    // The running compose-manager image is looked up in the index by its digest.
    val managerUnreviewed = TrustScopeText.runningManagerUnreviewed(composeManager) { d ->
        audit.imageAuditURL("nearaidev/compose-manager", "sha256:$d")
    }
    // Asserted non-null, so a reading that gets past the freshness check always carries a state.
    val state = withRunningManager(
        everydayAuditState(
            classes = verdicts,
            allTouchersCovered = covered,
        ),
        managerUnreviewed,
    )!!
    var exposure: String? = null
    if (state == EverydayAuditState.LEAKS) {
        // Exposure comes only from a path image classed LEAKS. If the LEAKS state arose otherwise,
        // for example through the running manager, the exposure stays null.
        pathImages.firstOrNull {
            audit.verdictClass(it) == AuditVerdictClass.LEAKS
        }?.let { exposure = audit.exposureSummary(it) }
    }
    return ModelNodeAudit(state, exposure)
}

/** One listed enclave's audit state from its own scope. Without a scope it is
 *  incomplete. It counts as covered only when its compose pin (clean result) and OS
 *  image are indexed, its evidence is present and every running service's manifest
 *  is indexed. */
private fun listedAuditState(
    enclave: ModelCandidates.Enclave,
    scope: NearTrustScope?,
    audit: AuditIndex,
): ModelNodeAudit {
    if (scope == null) return ModelNodeAudit(EverydayAuditState.INCOMPLETE, null)
    // Only a Clean result is looked up by compose hash; any other result leaves the pin null,
    // which makes the enclave uncovered and leaves only the OS image in the base.
    val pin = if (enclave.result == ModelCandidates.Result.Clean) {
        audit.measuredAuditURL(enclave.composeHash)
    } else null
    val gpuPin = enclave.osImageHash?.let { audit.osAuditURL(it) }
    val sources = scope.runningServices.mapNotNull { ChatPath.sourceOf(it) }
    // Every running service must yield a source whose manifest is indexed; a service with no
    // derivable source fails this. With no running services the check passes vacuously.
    val known = pin != null && gpuPin != null &&
        !scope.listedEvidenceAbsent && scope.runningServices.all { service ->
        ChatPath.sourceOf(service)
            ?.let { audit.manifestAuditURL(it.file, it.fileSha256) } != null
    }
    return nodeAuditRollup(
        base = listOfNotNull(pin, gpuPin),
        covered = known,
        chatPath = scope.chatPath,
        runningSources = sources,
        wholeHost = true,
        composeManager = scope.composeManager,
        audit = audit,
    )
}

/** Worst wins: leaks, incomplete, reviewed with caveat, reviewed; with none of these,
 *  incomplete. The exposure line is kept only when leaks won. */
private fun worstAudit(all: List<ModelNodeAudit>): ModelNodeAudit {
    val order = listOf(
        EverydayAuditState.LEAKS,
        EverydayAuditState.INCOMPLETE,
        EverydayAuditState.REVIEWED_WITH_CAVEAT,
        EverydayAuditState.REVIEWED,
    )
    // Null states match nothing in the order list, so an empty list or one whose states are all
    // null rolls up to INCOMPLETE rather than to null. Once the audit reaches this roll-up, the
    // node state is therefore never empty.
    val worst = order.firstOrNull { s -> all.any { it.state == s } } ?: EverydayAuditState.INCOMPLETE
    var exposure: String? = null
    if (worst == EverydayAuditState.LEAKS) {
        // Takes the exposure of the first leaking reading that has one; a leaking reading with a
        // null exposure is skipped in favour of a later one.
        exposure = all.firstNotNullOfOrNull {
            if (it.state == EverydayAuditState.LEAKS) it.leaksExposure else null
        }
    }
    return ModelNodeAudit(worst, exposure)
}

/** An image covers the everyday claim only when it has an audit URL and is not
 *  pinned by a mutable tag. */
internal fun coversForEveryday(entry: ImageEntry): Boolean =
    entry.auditURL != null && entry.kind != ImageEntry.Kind.TAG_PINNED

// ViewBuilders:
/** Build the panel the none state shows: on-device, self-hosted, or a provider
 *  without hardware attestation. */
private fun noneScreen(
    session: ConfidentialSession,
    provider: Provider?,
    modelName: String,
    providerName: String,
    onDevice: Boolean,
    selfHosted: Boolean,
): NoneScreen {
    // The on-device check comes first, so a provider marked both local and self-hosted gets the
    // on-device panel.
    if (onDevice) {
        return NoneScreen(
            heroTitle = "nothing leaves this phone unless you turn on web search",
            heroLead = "$modelName runs on this device. your messages are answered here, so there is no server to trust and no network to protect them on. web search, if you turn it on, sends its queries to Brave.",
            rows = listOf(
                NoneRow(positive = true, title = "your messages never leave the phone; with web search on, only its queries go to Brave", detail = "the model is a file on this device and galdator runs it here. with web search off, nothing about this chat is transmitted; with it on, only the search queries go to Brave."),
                NoneRow(positive = true, title = "no operator to trust", detail = "there is no company on the other end of this chat, because there is no other end. nobody is metering it and nobody could be asked to hand it over."),
                NoneRow(positive = true, title = "works with the network off", detail = "airplane mode changes nothing here — which is the plainest proof that nothing is leaving."),
            ),
            heroSymbol = "lock.iphone",
        )
    }
    // Self-hosted: the transit row depends on whether the base URL uses https.
    if (selfHosted) {
        val https = provider?.openAIBaseUrl?.lowercase(Locale.ROOT)?.startsWith("https://") == true
        return NoneScreen(
            heroTitle = "on your own machine",
            heroLead = "this model runs on hardware you control. galdator talks to it directly — no company sits in the middle.",
            rows = listOf(
                NoneRow(positive = true, title = "your messages don't leave your network", detail = "galdator sends them straight to your own server, over your local network or tailnet. no third party receives them."),
                NoneRow(positive = true, title = "no operator to trust", detail = "there is no provider here who could read your chats. the only party with access is you, on the machine serving the model."),
                if (https) {
                    NoneRow(positive = true, title = "encrypted in transit", detail = "the connection to your server uses https, so the hop across your network is protected too.")
                } else {
                    NoneRow(positive = false, title = "not encrypted in transit", detail = "the connection to your server is plain http. that is usually fine on a network you own, but anyone else on it could read the traffic.")
                },
                NoneRow(positive = false, title = "not cryptographically attested", detail = "galdator can't prove which binary is running, the way it can inside a sealed enclave. you control the machine, so you may not need that — but there is no proof here you could show someone else."),
            ),
            heroSymbol = "lock.laptopcomputer",
        )
    }
    // Without a confidential endpoint the text blames the model and adds the note; otherwise it
    // blames the provider and the note stays null.
    val body = if (session.noConfidentialEndpoint) {
        "$modelName isn't served inside a sealed enclave, so this chat can't be end-to-end encrypted."
    } else {
        "$providerName doesn't offer hardware attestation, so this chat can't be end-to-end encrypted to a sealed model."
    }
    var note: String? = null
    if (session.noConfidentialEndpoint) {
        note = "near.ai runs many models inside sealed hardware — $modelName just isn't one of them. It's served as an ordinary model, not a confidential one."
    }
    return NoneScreen(
        heroTitle = "not end-to-end encrypted",
        heroLead = body,
        rows = listOf(
            NoneRow(positive = true, title = "still encrypted in transit", detail = "standard HTTPS protects your messages on the way to $providerName — like any secure site."),
            NoneRow(positive = false, title = "not end-to-end to a sealed model", detail = "$providerName can read your messages — nothing seals them to the model's hardware."),
            NoneRow(positive = false, title = "nothing to cryptographically verify", detail = "there's no hardware attestation, so galdator can't prove where this runs or who can see it."),
        ),
        footnote = note,
        offersEncryptedModels = true,
    )
}
