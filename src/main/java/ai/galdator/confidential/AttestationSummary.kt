/*
 * Turns one conversation's attestation outcome into display text: a header (severity, title,
 * subtitle, icon), per-check verdicts and step states, three pillars of check rows, evidence lines
 * and a plain-text export. Every value is a getter recomputed from the constructor fields on each
 * read, so all surfaces built from one instance agree. The lifecycle state decides first (NONE,
 * VERIFYING with or without a timeout, DEGRADED), and only the remaining case consults runResult
 * to choose among failed, flagged and ok. Row states come either from nullable Booleans through
 * boolRow or from StepState getters such as dcapState and nrasState, and pillarState folds each
 * pillar's rows into ATTENTION, CHECKING or VERIFIED.
 */
package ai.galdator.confidential

import ai.galdator.providers.Provider
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Header line for the case where the running code could not be compared with its public source.
 */
const val PROVENANCE_UNCHECKED_HEADER =
    "sealed to the model's hardware on the way in. quillora couldn't check the running code against public source just now."

/**
 * Step-row text for the same unchecked-provenance case.
 */
const val PROVENANCE_UNCHECKED_STEP =
    "couldn't check the running code right now — github didn't answer. quillora will try again."

/**
 * Pluralizes by appending "s" unless n is exactly 1, so counted(1, "image") is "1 image" while
 * counted(0, "image") and counted(3, "image") give "0 images" and "3 images".
 */
fun counted(n: Int, noun: String): String = "$n $noun${if (n == 1) "" else "s"}"

/**
 * Immutable summary of a conversation's attestation checks.
 *
 * The header, the pillars and the per-check detail and evidence lines are all
 * derived from this one snapshot, so every surface agrees on the same state.
 */
data class AttestationSummary(
    val attestation: AttestationRecord?,
    val state: AttestationState,
    val timedOut: Boolean,
    val provider: Provider?,
    val lastRequestUsedE2EE: Boolean?,
    val lastE2EEFailReason: String?,
    val verifiedResponseCount: Int,
    val mismatchedResponseCount: Int,
    /** Latest attestation refresh failed. */
    val attestationFetchFailed: Boolean,
    /** Responses accepted via gateway trust only (not individually verified). */
    val gatewayTrustResponseCount: Int = 0,
    /** Image provenance result for the running manifest; `null` = not yet known. */
    val imageProvenance: ManifestProvenance? = null,
    /** Live DCAP verdicts. */
    val dcapVerification: RecordDcapVerification? = null,
    /** Live NRAS verdict. */
    val nrasVerification: NrasVerification? = null,
    /** Trust scopes listed for the conversation's model, when available. */
    val listedTrustScopes: List<NearTrustScope>? = null,
    val tlsAttestation: TlsAttestation? = null,
    /** `null` = not yet evaluated. */
    val modelLayerVerification: ModelLayerVerification? = null,
    /** When true, `DEGRADED` is shown as a failure rather than an advisory. */
    val degradeIsHardFailure: Boolean = false,
    /** Messages are still sealed to attested hardware despite the degraded state. */
    val e2eeIntact: Boolean = false,
    /** Image provenance could not be checked this time. */
    val provenanceUnchecked: Boolean = false,
    val deadlinePassed: Boolean = false,
    /** Audit outcome for this conversation's model. */
    val auditState: EverydayAuditState? = null,
    /** The exposure named by a leaks verdict. */
    val leaksExposure: String? = null,
) {
    // ── Derived headline state ───────────────────────────────────────────────

    enum class HeaderSeverity { OK, ADVISORY, FAILED, NEUTRAL }

    /**
     * The timed-out VERIFYING case must be tested before the plain VERIFYING branch, or it would
     * fall to NEUTRAL; DEGRADED becomes FAILED only when degradeIsHardFailure is set; the OK
     * branch defers to runResult, where anything other than FAILED or FLAGGED counts as OK.
     */
    val headerSeverity: HeaderSeverity
        get() = when {
            state == AttestationState.VERIFYING && timedOut -> HeaderSeverity.ADVISORY
            state == AttestationState.NONE -> HeaderSeverity.NEUTRAL
            state == AttestationState.VERIFYING -> HeaderSeverity.NEUTRAL
            state == AttestationState.DEGRADED -> {
                if (degradeIsHardFailure) HeaderSeverity.FAILED else HeaderSeverity.ADVISORY
            }
            else -> when (runResult) {
                SectionResult.FAILED -> HeaderSeverity.FAILED
                SectionResult.FLAGGED -> HeaderSeverity.ADVISORY
                else -> HeaderSeverity.OK
            }
        }

    /**
     * Follows the same branch order as headerSeverity so both agree on which case applies; for
     * DEGRADED a hard failure outranks a missing record, and a present record without a hard
     * failure still reads as verified hardware.
     */
    val headerTitle: String
        get() = when {
            state == AttestationState.VERIFYING && timedOut -> "can’t reach verifier"
            state == AttestationState.NONE -> "connection info"
            state == AttestationState.VERIFYING -> "verifying…"
            state == AttestationState.DEGRADED -> when {
                degradeIsHardFailure -> "verification failed"
                attestation == null -> "verification unavailable"
                else -> "verified hardware"
            }
            // OK
            else -> when (runResult) {
                SectionResult.FAILED -> "verification failed"
                SectionResult.FLAGGED -> "verified — with a warning"
                else -> "end-to-end encrypted"
            }
        }

    /**
     * Branches run from most to least urgent; in the OK state a FAILED or FLAGGED run result comes
     * before any audit text, a LEAKS verdict that names its exposure before provenance, and
     * unchecked provenance before the not-reviewed note.
     */
    val headerSubtitle: String
        get() = when {
            // Timed out, but messages are already encrypted: don't claim a destination we can't confirm yet.
            state == AttestationState.VERIFYING && timedOut && attestation?.modelEd25519PubKey != null ->
                "messages are encrypted, but the destination can’t be confirmed yet."
            // A timed-out VERIFYING with no model key does not match the first branch and falls
            // through to the plain VERIFYING line below, whereas headerTitle switches to its
            // can't-reach text on every timeout.
            state == AttestationState.NONE -> "this provider does not support hardware attestation."
            state == AttestationState.VERIFYING -> "confirming this conversation runs inside sealed hardware."
            state == AttestationState.DEGRADED -> when {
                degradeIsHardFailure ->
                    "a security check failed — treat this chat as unverified until it re-verifies."
                // No attestation record yet: nothing has been checked.
                attestation == null ->
                    "we couldn’t reach the attestation service, so none of this connection has been checked yet."
                // e2eeIntact is only consulted when a record exists and the degrade is not a hard
                // failure; otherwise the hardware-verified but no-E2EE line is used.
                e2eeIntact ->
                    "your messages are still sealed to attested hardware, but one check couldn’t be completed."
                else -> "tamper-proof hardware verified, but E2EE is unavailable."
            }
            else -> when {
                runResult == SectionResult.FAILED ->
                    "we couldn’t confirm this conversation is sealed. treat it as unencrypted until it re-verifies."
                runResult == SectionResult.FLAGGED ->
                    "your session is sealed, but one check couldn’t be completed. read it before you trust this chat."
                // A leaks verdict names its exposure before anything else.
                auditState == EverydayAuditState.LEAKS && leaksExposure != null ->
                    "sealed to the model's hardware on the way in. a review of this exact build found: $leaksExposure"
                provenanceUnchecked ->
                    "sealed to the model's hardware on the way in. galdator couldn't check the running code against public source just now."
                // A null auditState also differs from REVIEWED, so a model with no audit outcome
                // gets this line; only REVIEWED reaches the final key-service sentence.
                auditState != EverydayAuditState.REVIEWED ->
                    "sealed to the model's hardware on the way in. not everything that handles it inside has been reviewed — see below."
                else -> "sealed to the attested enclave key. near.ai's key service decides which enclaves hold it."
            }
        }

    /**
     * Icon names follow the same branch order as headerSeverity and headerTitle; the timed-out
     * case and the DEGRADED case with no record share the warning triangle.
     */
    val headerIcon: String
        get() = when {
            state == AttestationState.VERIFYING && timedOut -> "exclamationmark.triangle.fill"
            state == AttestationState.NONE -> "globe"
            state == AttestationState.VERIFYING -> "lock.fill"
            state == AttestationState.DEGRADED -> when {
                degradeIsHardFailure -> "xmark.shield.fill"
                attestation == null -> "exclamationmark.triangle.fill"
                else -> "lock.trianglebadge.exclamationmark.fill"
            }
            else -> when (runResult) {
                SectionResult.FAILED -> "xmark.shield.fill"
                SectionResult.FLAGGED -> "exclamationmark.shield.fill"
                else -> "checkmark.shield.fill"
            }
        }

    // ── Per-check verdicts ────────────────────────────────────────────────────
    //
    // `null` means the check has no result (yet).

    /**
     * E2EE verdict: `null` when the provider has no attestation, or while verifying
     * without a model key; otherwise true only when the last request used E2EE and
     * the key is in a verified model quote.
     */
    val e2eePassed: Boolean?
        get() {
            // NONE yields no verdict at all, so the E2EE row and its allChecks entry disappear for
            // providers without attestation.
            if (state == AttestationState.NONE) return null
            val a = attestation
            // A missing record or model key stays pending while verifying, but counts as a failure
            // once verification has settled.
            if (a == null || a.modelEd25519PubKey == null) {
                return if (state == AttestationState.VERIFYING) null else false
            }
            // Only an explicit false fails here; a null lastRequestUsedE2EE, meaning no request
            // has reported yet, lets the quote checks decide.
            if (lastRequestUsedE2EE == false) return false
            // A pass needs a verified model quote and no explicit false for key binding; a null
            // e2eeKeyBoundToModelTEE does not block it.
            val verification = a.modelQuoteVerification ?: return false
            if (!verification.isVerified) return false
            if (a.e2eeKeyBoundToModelTEE == false) return false
            return true
        }

    /**
     * Names the first failing precondition in roughly the order e2eePassed tests them. Example:
     * key present, last request used E2EE, quote with a valid signature but an invalid chain gives
     * the chain error, or the generic chain text when none was recorded.
     */
    val e2eeFailDetail: String
        get() {
            val a = attestation
            if (a == null || a.modelEd25519PubKey == null) return "Ed25519 encryption key unavailable"
            if (lastRequestUsedE2EE == false) return lastE2EEFailReason ?: "Encryption failed on last request"
            val verification = a.modelQuoteVerification
            if (verification != null) {
                if (!verification.signatureValid) return "Model TDX signature verification failed"
                if (!verification.certChainValid) return verification.certChainError ?: "Model cert chain invalid"
                if (a.e2eeKeyBoundToModelTEE == false) return "Ed25519 key not found in model TDX report_data"
            }
            // Reached with a quote object only when its signature, chain and binding all pass yet
            // the verdict is still false, which falls to the generic line below.
            if (a.modelQuoteVerification == null) return "Model TEE attestation unavailable"
            return "Encryption target is unverified"
        }

    /**
     * Direct pass-throughs of the record's verdicts; each is null whenever the record or the
     * relevant verification is missing, which drops the matching row and allChecks entry.
     */
    val gwTdxSignatureValid: Boolean? get() = attestation?.quoteVerification?.signatureValid
    val gwCertChainValid: Boolean? get() = attestation?.quoteVerification?.certChainValid
    val keyBoundToHardware: Boolean? get() = attestation?.signingKeyBoundToHardware
    val modelTdxValid: Boolean? get() = attestation?.modelQuoteVerification?.isVerified
    val e2eeKeyBound: Boolean? get() = attestation?.e2eeKeyBoundToModelTEE

    /**
     * Diagnostic (not a badge input): the E2EE key is present in an UNVERIFIED
     * model quote's report data.
     */
    val keyInUnverifiedQuote: Boolean
        get() {
            // False rather than null whenever the record, the in-report-data flag or the quote
            // verification is absent; true only when the key sits in report data of a quote that
            // did not verify.
            val a = attestation ?: return false
            if (a.e2eeKeyInModelReportData != true) return false
            val verification = a.modelQuoteVerification ?: return false
            return !verification.isVerified
        }

    /**
     * Delegates to KeyCustodyCopy.listed with the record, both live hardware verdicts, the listed
     * trust scopes and the deadline flag.
     */
    val listedEnclaves: KeyCustodyCopy.Listed
        get() = KeyCustodyCopy.listed(attestation, dcapVerification, nrasVerification, listedTrustScopes, deadlinePassed)

    /** True while the DCAP or NRAS check is still live or pending. */
    val hardwareChecksPending: Boolean
        get() = listOf(dcapState, nrasState).any { it == StepState.LIVE || it == StepState.PENDING }

    // ── Shared row resolution ─────────────────────────────────────────────────

    /**
     * Resolve one row's [StepState] from its check result.
     *
     * While verifying and not [ready]: STUCK once timed out, LIVE for the first row
     * of the live group, otherwise PENDING. Else `true → DONE`, `false → STUCK`,
     * `null → PENDING`.
     */
    fun resolveState(
        result: Boolean?,
        ready: Boolean,
        isLiveGroup: Boolean = false,
        isFirst: Boolean = false,
    ): StepState {
        // While verifying, a row that is not ready ignores its result: a timeout marks it STUCK,
        // only the first row of the live group is LIVE, and the rest are PENDING.
        if (state == AttestationState.VERIFYING && !ready) {
            return when {
                timedOut -> StepState.STUCK
                isLiveGroup && isFirst -> StepState.LIVE
                else -> StepState.PENDING
            }
        }
        return when (result) { true -> StepState.DONE; false -> StepState.STUCK; null -> StepState.PENDING }
    }

    // ── GPU row gate ──────────────────────────────────────────────────────────

    /**
     * True when the provider sends inference to a base URL distinct from its
     * OpenAI-compatible base URL, i.e. a separate GPU node.
     */
    val hasGPUNode: Boolean
        get() {
            // A missing provider or inference URL means no separate GPU node; equal URLs mean
            // inference goes to the same base.
            val p = provider ?: return false
            val base = p.inferenceBaseUrl ?: return false
            return base != p.openAIBaseUrl
        }

    /** Render gate for the GPU row: an attestation is present and there is a GPU node or a reported GPU architecture. */
    val showGPURow: Boolean get() {
        // Needs a record; then either a distinct inference base or a reported GPU architecture
        // shows the row, even without an NVIDIA payload.
        val a = attestation ?: return false
        return hasGPUNode || a.gpuArch != null
    }

    /** The NRAS detail, followed by the listed-enclave note when one is present. */
    val gpuRowDetail: String
        get() = when (val v = nrasVerification) {
            is NrasVerification.ListedFailed -> "$nrasDetail ${v.nvidia}"
            is NrasVerification.ListedInconclusive -> {
                // Replaces this exact unavailable-attestation sentence with NO_NVIDIA_EVIDENCE, as
                // nrasDetail does for the single-enclave Inconclusive case; any other note is
                // appended as given.
                val why = when (v.nvidia) {
                    "the model's hardware attestation is unavailable." -> NO_NVIDIA_EVIDENCE
                    else -> v.nvidia
                }
                "$nrasDetail $why"
            }
            else -> nrasDetail
        }

    /** Per-response signature verdict. */
    val responseSigValid: Boolean?
        get() = when (responseSigState) {
            // Mirrors responseSigState: DONE and STUCK become true and false, while PENDING or no
            // state leaves the verdict null and out of allChecks.
            StepState.DONE -> true
            StepState.STUCK -> false
            else -> null
        }

    /** `null` until any response was counted; any mismatch is STUCK. */
    val responseSigState: StepState?
        get() {
            // Example: 0 verified, 0 mismatched and 2 gateway-trust give PENDING, since
            // gateway-trust responses are counted but never verified; 5 verified with 1 mismatched
            // give STUCK, because any mismatch outranks verified ones.
            if (verifiedResponseCount <= 0 && mismatchedResponseCount <= 0 && gatewayTrustResponseCount <= 0) return null
            if (mismatchedResponseCount > 0) return StepState.STUCK
            if (verifiedResponseCount > 0) return StepState.DONE
            return StepState.PENDING
        }

    val codeIdentityValid: Boolean? get() = attestation?.codeIdentityVerified

    val codeIdentityDetail: String
        get() = when (codeIdentityValid) {
            true -> "Enclave booted exactly this manifest"
            false -> "Manifest does not match the booted measurement"
            null -> "Manifest not available to verify"
        }

    val provenanceState: StepState?
        get() {
            // Provenance has no row until code identity has a verdict, even if imageProvenance is
            // already known.
            if (codeIdentityValid == null) return null
            return when (imageProvenance) {
                is ManifestProvenance.AllVerified -> StepState.DONE
                is ManifestProvenance.Incomplete -> StepState.STUCK
                null -> when {
                    // With no provenance result yet, an unchecked attempt outranks the VERIFYING
                    // spinner; otherwise the row is LIVE while verifying and PENDING afterwards.
                    provenanceUnchecked -> StepState.UNCHECKED
                    state == AttestationState.VERIFYING -> StepState.LIVE
                    else -> StepState.PENDING
                }
            }
        }

    val provenanceDetail: String
        get() = when (val p = imageProvenance) {
            is ManifestProvenance.AllVerified -> {
                // Example: 3 verified images and 1 sidecar read "3 near.ai images signed by its
                // published workflow · 1 third-party sidecar pinned by manifest"; with no sidecars
                // the suffix is dropped.
                val third = if (p.thirdParty.isEmpty()) ""
                else " · ${counted(p.thirdParty.size, "third-party sidecar")} pinned by manifest"
                "${p.verified.size} near.ai ${if (p.verified.size != 1) "images" else "image"} signed by its published workflow$third"
            }
            is ManifestProvenance.Incomplete -> {
                // The total counts verified and failed images together, so 1 failure among 4
                // images reads "1 of 4 near.ai images unverified" followed by up to two named
                // failures.
                val total = p.verified.size + p.failures.size
                "${p.failures.size} of $total near.ai ${if (total != 1) "images" else "image"} unverified — ${namedFailures(p.failures)}"
            }
            null -> if (provenanceUnchecked) {
                "couldn't check the running code right now — github didn't answer. galdator will try again."
            } else {
                "Checking image provenance…"
            }
        }

    val nonceEchoed: Boolean? get() = attestation?.nonceEchoed

    val nonceDetail: String
        get() = when (nonceEchoed) {
            true -> "Quote was generated for this request, not replayed"
            false -> "Quote does not echo the request nonce — possible replay"
            null -> "Nonce not available to verify"
        }

    /** `null` when there is no Intel quote to check. */
    val dcapState: StepState?
        get() {
            val a = attestation
            // No row without a record or an Intel quote; a missing DCAP verdict is LIVE while
            // verifying and PENDING otherwise.
            if (a == null || a.intelQuote.isEmpty()) return null
            val v = dcapVerification
                ?: return if (state == AttestationState.VERIFYING) StepState.LIVE else StepState.PENDING
            // A hard failure outranks unchecked parts, which outrank a full pass; anything left,
            // where some present quote did not verify, is STUCK.
            if (v.hasHardFailure) return StepState.STUCK
            if (v.hasUnchecked) return StepState.UNCHECKED
            if (v.allPresentVerified) return StepState.DONE
            return StepState.STUCK
        }

    val dcapDetail: String
        get() {
            // Checked in the same order as dcapState: hard failure, then any unchecked reason,
            // then the worst TCB status; REVOKED or unknown statuses without a hard failure fall
            // to the generic verified text.
            val v = dcapVerification ?: return "Checking quote with Intel PCS…"
            if (v.hasHardFailure) return v.failureReason ?: "Quote failed DCAP verification (or collateral unavailable)"
            v.uncheckedReason?.let { return it }
            return when (v.worstTcbStatus) {
                DcapTcbStatus.UP_TO_DATE -> "QE binding + TCB verified, up to date"
                DcapTcbStatus.OUT_OF_DATE -> "Genuine hardware — TCB behind on Intel platform updates"
                DcapTcbStatus.CONFIGURATION_NEEDED -> "Genuine hardware — platform configuration update needed"
                else -> "Quote verified via dcap-qvl"
            }
        }

    /** `null` when there is neither an NVIDIA payload nor an NRAS verdict. */
    val nrasState: StepState?
        get() {
            // The NVIDIA row appears when there is either a payload or a verdict; the Listed
            // verdicts map like their single-enclave counterparts.
            if (attestation?.nvidiaPayload == null && nrasVerification == null) return null
            return when (nrasVerification) {
                is NrasVerification.Verified -> StepState.DONE
                is NrasVerification.Failed, is NrasVerification.ListedFailed -> StepState.STUCK
                is NrasVerification.Inconclusive, is NrasVerification.ListedInconclusive -> StepState.UNCHECKED
                null -> if (state == AttestationState.VERIFYING) StepState.LIVE else StepState.PENDING
            }
        }

    val nrasDetail: String
        get() = when (val v = nrasVerification) {
            is NrasVerification.Verified -> "NVIDIA confirmed genuine attested GPUs for this request"
            is NrasVerification.Failed -> v.reason
            is NrasVerification.ListedFailed -> "another enclave near.ai lists for this model failed verification."
            is NrasVerification.Inconclusive ->
                if (v.reason == "the model's hardware attestation is unavailable.") NO_NVIDIA_EVIDENCE else v.reason
            is NrasVerification.ListedInconclusive -> v.reason
            null -> "Checking GPU evidence with NVIDIA…"
        }

    /**
     * A mismatch is reported first; otherwise the verified and gateway-trust
     * counts are listed separately.
     */
    val responseSigDetail: String
        get() {
            // Example: 4 verified, 1 mismatched and 2 gateway-trust give "1 mismatch of 7"; the
            // total counts every response class.
            if (mismatchedResponseCount > 0) {
                val total = verifiedResponseCount + mismatchedResponseCount + gatewayTrustResponseCount
                return "$mismatchedResponseCount mismatch of $total"
            }
            val parts = ArrayList<String>()
            if (verifiedResponseCount > 0) parts.add("$verifiedResponseCount verified this session")
            if (gatewayTrustResponseCount > 0) parts.add("$gatewayTrustResponseCount via gateway trust (not individually verified)")
            // When no count is positive nothing is listed and the placeholder is returned.
            if (parts.isEmpty()) return "no signed responses yet"
            return parts.joinToString(" · ")
        }

    /**
     * Gathers every check that has a verdict and skips nulls, so pending checks lower neither
     * checksTotal nor checksPassed; DCAP counts as passed only with no hard failure and
     * allPresentVerified holding.
     */
    val allChecks: List<Boolean>
        get() {
            val list = ArrayList<Boolean>()
            e2eePassed?.let { list.add(it) }
            gwTdxSignatureValid?.let { list.add(it) }
            gwCertChainValid?.let { list.add(it) }
            keyBoundToHardware?.let { list.add(it) }
            modelTdxValid?.let { list.add(it) }
            e2eeKeyBound?.let { list.add(it) }
            codeIdentityValid?.let { list.add(it) }
            when (imageProvenance) {
                is ManifestProvenance.AllVerified -> list.add(true)
                is ManifestProvenance.Incomplete -> list.add(false)
                else -> Unit
            }
            dcapVerification?.let { list.add(!it.hasHardFailure && it.allPresentVerified) }
            nonceEchoed?.let { list.add(it) }
            nrasVerification?.let { list.add(it.isVerified) }
            responseSigValid?.let { list.add(it) }
            return list
        }

    val checksTotal: Int get() = allChecks.size
    val checksPassed: Int get() = allChecks.count { it }
    /**
     * With no verdicts at all, 0 equals 0, so allChecksPassed is true for an empty list.
     */
    val allChecksPassed: Boolean get() = checksPassed == checksTotal

    // ── Timestamp ────────────────────────────────────────────────────────────

    fun timestampText(now: Instant = Instant.now()): String {
        val a = attestation ?: return "No attestation data"
        // Age is in whole seconds; a fetchedAt later than now gives a negative age, which lands in
        // the just-now branch.
        val age = now.epochSecond - a.fetchedAt.epochSecond
        val failedNote = if (attestationFetchFailed) " (refresh failed)" else ""
        // Under a minute reads as just now, under an hour counts whole minutes, and from an hour
        // on the fetch time is printed in the device's time zone without a date.
        return when {
            age < 60 -> "verified just now$failedNote"
            age < 3600 -> {
                // Example: an age of 150 s gives 2 and "verified 2 mins ago"; 60 to 119 s give the
                // singular "1 min".
                val minutes = (age / 60).toInt()
                "verified $minutes min${if (minutes != 1) "s" else ""} ago$failedNote"
            }
            else -> "verified ${shortTime.format(a.fetchedAt)}$failedNote"
        }
    }

    // ── Three-pillar derivation ───────────────────────────────────────────────

    /**
     * The three pillars, in display order. Only pillars carrying at least one
     * check are emitted.
     */
    val pillars: List<AttestationPillar>
        get() = listOf(hardwarePillar, codePillar, privacyPillar).filter { it.checks.isNotEmpty() }

    /**
     * A pillar's state from its checks: any STUCK/UNCHECKED is ATTENTION; else
     * CHECKING while verifying or while any check is PENDING/LIVE; else VERIFIED.
     */
    private fun pillarState(checks: List<PillarCheck>): PillarState {
        // ATTENTION is tested first, so a STUCK or UNCHECKED row wins even while verification
        // runs; after that VERIFYING alone forces CHECKING even if every row is DONE.
        if (checks.any { it.state == StepState.STUCK || it.state == StepState.UNCHECKED }) {
            return PillarState.ATTENTION
        }
        if (state == AttestationState.VERIFYING) {
            return PillarState.CHECKING
        }
        if (checks.any { it.state == StepState.PENDING || it.state == StepState.LIVE }) {
            return PillarState.CHECKING
        }
        // Reached only when every row is DONE; an empty list also reaches here, but pillars
        // filters out rowless pillars.
        return PillarState.VERIFIED
    }

    /** `true → DONE`, `false → STUCK`, `null → PENDING` while verifying (if shown), else no row. */
    private fun boolRow(
        label: String,
        value: Boolean?,
        detail: String,
        showWhilePending: Boolean = true,
    ): PillarCheck? = when {
        // A null value yields a PENDING row only during VERIFYING with showWhilePending set;
        // otherwise the row is dropped, which also removes it from its pillar.
        value == true -> PillarCheck(label, StepState.DONE, detail)
        value == false -> PillarCheck(label, StepState.STUCK, detail)
        state == AttestationState.VERIFYING && showWhilePending ->
            PillarCheck(label, StepState.PENDING, detail)
        else -> null
    }

    /** A step-driven row; a `null` step state means the row is absent. */
    private fun stepRow(
        label: String,
        stepState: StepState?,
        detail: String,
    ): PillarCheck? = stepState?.let { PillarCheck(label, it, detail) }

    /**
     * listOfNotNull drops rows without a verdict, so this pillar is omitted when none of its five
     * checks has a result.
     */
    private val hardwarePillar: AttestationPillar
        get() {
            // DCAP → TDX quote signature → Intel certificate chain → freshness → GPU.
            val checks = listOfNotNull(
                stepRow("Intel DCAP verification", dcapState, dcapDetail),
                boolRow(
                    "TDX quote signature", gwTdxSignatureValid,
                    if (gwTdxSignatureValid == false) "ECDSA signature verification failed"
                    else "Signed by TEE hardware, not fabricated",
                ),
                boolRow(
                    "Intel certificate chain", gwCertChainValid,
                    if (gwCertChainValid == false)
                        attestation?.quoteVerification?.certChainError ?: "Chain invalid"
                    else "Chains to Intel’s SGX Root CA",
                ),
                boolRow("Attestation freshness", nonceEchoed, nonceDetail),
                stepRow("NVIDIA GPU attestation", nrasState, nrasDetail),
            )
            val st = pillarState(checks)
            val summary = when (st) {
                PillarState.CHECKING -> "Confirming this is genuine Intel TDX hardware…"
                // The GPU is named only when the record carries a GPU architecture or an NVIDIA
                // payload; gpuName falls back to a generic label when no model name is recorded.
                PillarState.VERIFIED -> if (hasNVIDIA) {
                    "Genuine Intel TDX + $gpuName secure hardware, confirmed by Intel and NVIDIA."
                } else {
                    "Genuine Intel TDX secure hardware, confirmed against Intel."
                }
                PillarState.ATTENTION -> "The hardware quote could not be fully verified."
            }
            return AttestationPillar(
                "hardware", "genuine hardware", "cpu.fill", st, summary, chip(st), checks,
            )
        }

    private val codePillar: AttestationPillar
        get() {
            // Code identity → published-source trace.
            val checks = listOfNotNull(
                boolRow("Running code matches manifest", codeIdentityValid, codeIdentityDetail),
                stepRow("Images built from near.ai source", provenanceState, provenanceDetail),
            )
            val st = pillarState(checks)
            val summary = when (st) {
                PillarState.CHECKING -> "Tracing the running images to near.ai’s published source…"
                PillarState.VERIFIED -> "Every image the measured launch config names traces to near.ai’s published source."
                PillarState.ATTENTION -> "Some running code could not be traced to near.ai’s published source."
            }
            return AttestationPillar(
                "code", "published code", "chevron.left.forwardslash.chevron.right",
                st, summary, chip(st), checks,
            )
        }

    /**
     * The E2EE, model quote and key-binding rows come from nullable verdicts, while the
     * response-signature row comes from responseSigState and stays absent until a response is
     * counted.
     */
    private val privacyPillar: AttestationPillar
        get() {
            // E2EE → model TEE → E2EE key bound → signing key bound → response signatures.
            val checks = listOfNotNull(
                boolRow(
                    "End-to-end encryption", e2eePassed,
                    if (e2eePassed == false) e2eeFailDetail
                    else "Encrypted to the model enclave’s key on this device",
                ),
                boolRow(
                    "Model TEE verified", modelTdxValid,
                    if (modelTdxValid == false) "Model TDX signature verification failed"
                    else "The model runs inside its own attested enclave",
                ),
                boolRow(
                    "Encryption key bound to TEE", e2eeKeyBound,
                    if (e2eeKeyBound == false) "Ed25519 key not in model TDX report_data"
                    else "The key is in that enclave's hardware quote",
                ),
                boolRow(
                    "Signing key bound to hardware", keyBoundToHardware,
                    if (keyBoundToHardware == false) "Address not in TDX report_data"
                    else "The response-signing key is in that enclave's hardware quote",
                ),
                stepRow("Response signatures", responseSigState, responseSigDetail),
            )
            val st = pillarState(checks)
            val summary = when (st) {
                PillarState.CHECKING -> "Establishing the encrypted channel to the model enclave…"
                PillarState.VERIFIED -> "Messages are end-to-end encrypted to this enclave's key. near.ai's key service can give that key to other enclaves; galdator checks the ones near.ai lists."
                // Unlike the other pillars' fixed sentences, the attention summary depends on the
                // model key and the last request.
                PillarState.ATTENTION -> privacyAttentionLine
            }
            // This pillar's chip reads encrypted instead of verified when it passes.
            return AttestationPillar(
                "private", "private to you", "lock.fill", st, summary,
                chip(st, verified = "encrypted"), checks,
            )
        }

    private fun chip(st: PillarState, verified: String = "verified"): String = when (st) {
        PillarState.VERIFIED -> verified
        PillarState.ATTENTION -> "needs attention"
        PillarState.CHECKING -> "checking"
    }

    private val gpuName: String
        get() = attestation?.gpuModelName ?: "NVIDIA GPU"

    /** Whether the attestation carries a GPU architecture or an NVIDIA payload. */
    private val hasNVIDIA: Boolean
        get() {
            val a = attestation ?: return false
            return a.gpuArch != null || a.nvidiaPayload != null
        }

    /**
     * The privacy pillar's attention line: no model key names the plain-TLS
     * fallback; a failed last request echoes its reason when known.
     */
    private val privacyAttentionLine: String
        get() {
            // Without a model key the plain-TLS line is shown regardless of the last request; with
            // a key, a failed last request's reason is used only when one was recorded.
            if (attestation?.modelEd25519PubKey == null) {
                return "Encryption to the model is unavailable right now — messages go to near.ai's gateway over ordinary TLS, not sealed to the model."
            }
            if (lastRequestUsedE2EE == false) {
                lastE2EEFailReason?.let { return it }
            }
            return "The model’s encryption could not be fully verified."
        }

    // ── Evidence lines ───────────────────────────────────────────────────────

    val dcapEvidence: String?
        get() {
            // Unlike dcapDetail, this has no unchecked branch and names REVOKED explicitly; a
            // verdict with unchecked parts and no hard failure falls through to its TCB status.
            val v = dcapVerification ?: return null
            if (v.hasHardFailure) return v.failureReason ?: "failed verification"
            return when (v.worstTcbStatus) {
                DcapTcbStatus.UP_TO_DATE -> "verified · TCB up to date"
                DcapTcbStatus.OUT_OF_DATE -> "verified · TCB out of date (genuine hardware, behind on patches)"
                DcapTcbStatus.CONFIGURATION_NEEDED -> "verified · platform configuration update needed"
                DcapTcbStatus.REVOKED -> "revoked by Intel"
                else -> "verified"
            }
        }

    /** Nonce echo, framed as the one-line freshness check. */
    val nonceEvidence: String?
        get() = nonceEchoed?.let {
            // States that the nonce sits in bytes 32 to 64 of report data; the check itself is the
            // record's nonceEchoed flag.
            if (it) "echoed in report_data[32:64] — generated for this request"
            else "mismatch — possible replay"
        }

    val nrasEvidence: String?
        get() = when (val v = nrasVerification) {
            is NrasVerification.Verified -> "NVIDIA verdict PASS · evidence nonce matched"
            is NrasVerification.Failed -> "failed — ${v.reason}"
            is NrasVerification.ListedFailed -> "failed — another enclave near.ai lists for this model failed verification."
            is NrasVerification.Inconclusive -> "couldn't complete — ${v.reason}"
            is NrasVerification.ListedInconclusive -> "couldn't complete — ${v.reason}"
            else -> null
        }

    /** Image provenance: verified image count and their source repos, or the named failures. */
    val provenanceEvidence: String?
        get() = when (val p = imageProvenance) {
            is ManifestProvenance.AllVerified -> {
                val third = if (p.thirdParty.isEmpty()) ""
                else " · ${counted(p.thirdParty.size, "third-party sidecar")} pinned"
                // Source repos are de-duplicated and sorted before their shared host prefix is
                // stripped, so several images from one repo list it once; with no repos recorded a
                // default organization name is shown.
                val repos = p.verified.mapNotNull { it.sourceRepo }.toSortedSet()
                    .map { it.replace("https://github.com/", "") }
                val repoNames = if (repos.isEmpty()) "github.com/nearai" else repos.joinToString(", ")
                "${counted(p.verified.size, "image")} → $repoNames$third"
            }
            is ManifestProvenance.Incomplete ->
                "${p.failures.size} of ${p.verified.size + p.failures.size} unverified — ${namedFailures(p.failures)}"
            else -> null
        }

    val responseSigEvidence: String?
        get() {
            // Same precedence as responseSigState: no counts give null, any mismatch wins, then
            // verified responses, and gateway-trust-only counts read as not individually attested.
            if (verifiedResponseCount <= 0 && mismatchedResponseCount <= 0 && gatewayTrustResponseCount <= 0) return null
            if (mismatchedResponseCount > 0) return "SHA-256 content binding + EIP-191 ecrecover — $mismatchedResponseCount mismatch"
            if (verifiedResponseCount > 0) return "SHA-256 content binding + EIP-191 ecrecover · $verifiedResponseCount verified this session"
            return "gateway trust only — signer not individually attested"
        }

    // ── Plain-text export ────────────────────────────────────────────────────

    fun shareText(
        e2eeMessageCount: Int,
        verifiedResponseCount: Int,
        mismatchedResponseCount: Int,
        gatewayTrustResponseCount: Int = 0,
    ): String {
        // Builds the export from the record and the counts passed in, which need not equal this
        // summary's own response counts; without a record only a two-line notice is returned.
        val a = attestation
            ?: return "near.ai TEE Attestation\nNo data available."
        val ts = mediumDateShortTime.format(a.fetchedAt)
        // The title's VERIFIED flag reflects only the gateway quote's verdict; a missing gateway
        // quote reads NOT VERIFIED whatever the other checks say.
        val allValid = a.quoteVerification?.isVerified ?: false
        val lines = arrayListOf(
            "near.ai TEE Attestation (${if (allValid) "VERIFIED" else "NOT VERIFIED"})",
            "Fetched: $ts",
            "",
        )
        if (e2eeMessageCount > 0) lines.add("E2EE messages this session: $e2eeMessageCount")
        if (verifiedResponseCount > 0) lines.add("Signed responses this session: $verifiedResponseCount")
        if (mismatchedResponseCount > 0) lines.add("Signature mismatches this session: $mismatchedResponseCount")
        if (gatewayTrustResponseCount > 0) lines.add("Accepted via gateway trust (not individually verified): $gatewayTrustResponseCount")
        // A blank separator follows the count block only when at least one count line was written.
        if (e2eeMessageCount > 0 || verifiedResponseCount > 0 || mismatchedResponseCount > 0 || gatewayTrustResponseCount > 0) {
            lines.add("")
        }
        a.quoteVerification?.let { q ->
            lines.add("Gateway TDX Signature: ${if (q.signatureValid) "Valid" else "Invalid"}")
            lines.add("Gateway Cert Chain: ${if (q.certChainValid) "Valid" else "Invalid"}")
        }
        a.gpuQuoteVerification?.let { q ->
            lines.add("GPU Node TDX Signature: ${if (q.signatureValid) "Valid" else "Invalid"}")
            lines.add("GPU Node Cert Chain: ${if (q.certChainValid) "Valid" else "Invalid"}")
        }
        // One line per check that produced a result.
        dcapVerification?.let { v ->
            val word = if (v.hasHardFailure) "FAILED" else if (v.allPresentVerified) "Verified" else "Incomplete"
            // The TCB suffix uses the status's raw value and is omitted when no worst status is
            // known.
            val status = v.worstTcbStatus?.let { " (TCB: ${it.rawValue})" } ?: ""
            lines.add("Intel DCAP (dcap-qvl): $word$status")
        }
        // Export lines appear only for checks that have a verdict, using the same null tests as
        // allChecks.
        codeIdentityValid?.let { lines.add("Code identity (manifest ↔ MRCONFIGID): ${if (it) "Verified" else "FAILED"}") }
        when (val p = imageProvenance) {
            is ManifestProvenance.AllVerified -> {
                val third = if (p.thirdParty.isEmpty()) ""
                else ", ${counted(p.thirdParty.size, "third-party sidecar")} digest-pinned"
                lines.add("Image provenance (Sigstore/Rekor): Verified (${p.verified.size} near.ai " +
                    "${if (p.verified.size != 1) "images" else "image"}$third)")
            }
            is ManifestProvenance.Incomplete -> lines.add("Image provenance (Sigstore/Rekor): INCOMPLETE " +
                "(${p.failures.size} of ${p.verified.size + p.failures.size} near.ai " +
                "${if (p.verified.size + p.failures.size != 1) "images" else "image"} unverified)")
            else -> Unit
        }
        nonceEchoed?.let { lines.add("Attestation freshness (nonce echo): ${if (it) "Verified" else "FAILED"}") }
        nrasVerification?.let { lines.add("NVIDIA GPU attestation (NRAS): ${if (it.isVerified) "PASS" else "FAILED"}") }
        responseSigValid?.let { lines.add("Response signatures (content binding + ecrecover): ${if (it) "Verified" else "MISMATCH"}") }
        // Uses the same allChecks tally as the summary, so checks still without a verdict are left
        // out of both numbers.
        lines.add("Checks passed: $checksPassed/$checksTotal (pending checks excluded)")
        lines.add("")
        // Hash, key and address lines are added only when present and non-empty; the model key is
        // printed in hex.
        if (a.mrtd.isNotEmpty()) lines.add("MRTD (Intel TDX):         ${a.mrtd}")
        if (a.composeHash.isNotEmpty()) lines.add("Compose hash (mr_config): ${a.composeHash}")
        a.gpuNodeComposeHash?.takeIf { it.isNotEmpty() }?.let { lines.add("GPU TEE compose hash:     $it") }
        a.modelFileHash?.takeIf { it.isNotEmpty() }?.let { lines.add("Model YAML SHA256:        $it") }
        a.modelEd25519PubKey?.let { lines.add("Model Ed25519 pubkey:     ${toHex(it)}") }
        a.signingAddress?.takeIf { it.isNotEmpty() }?.let { lines.add("Gateway signing address:  $it") }
        a.gpuSigningAddress?.takeIf { it.isNotEmpty() }?.let { lines.add("GPU signing address:      $it") }
        lines.add("")
        // The trailing line is a fixed manual-check request with a literal nonce rather than one
        // from this session.
        lines.add("Verify: https://cloud-api.near.ai/v1/attestation/report?nonce=manual&signing_algo=ecdsa")
        return lines.joinToString("\n")
    }

    companion object {
        /** Detail-row text used when the attestation carries no NVIDIA evidence. */
        const val NO_NVIDIA_EVIDENCE = "no nvidia evidence in this attestation"

        const val CIPHER_SUITE_LABEL = "X25519 ECDH · HKDF-SHA256 · XChaCha20-Poly1305 (Ed25519→X25519)"

        /**
         * Names up to [limit] failed images by their last path segment with the
         * failure reason, then a count of the rest, e.g.
         * "attestation-service (no trailer); brave-search (Rekor lookup failed) · +1 more".
         */
        fun namedFailures(failures: List<ProvenanceFailure>, limit: Int = 2): String {
            // Each name is the image reference's last non-empty path segment, falling back to the
            // whole reference; a failure with no reason reads as unverified.
            val named = failures.take(limit).map { f ->
                val name = f.ref.image.split('/').lastOrNull { it.isNotEmpty() } ?: f.ref.image
                "$name (${f.reason.failureReason ?: "unverified"})"
            }
            // Example: four failures with the default limit of 2 name two and add " · +2 more";
            // two or fewer add nothing.
            val more = if (failures.size > limit) " · +${failures.size - limit} more" else ""
            return named.joinToString("; ") + more
        }

        /**
         * Both formatters are built anew on each read and use the device's current default time
         * zone.
         */
        val mediumDateShortTime: DateTimeFormatter
            get() = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault())
        val shortTime: DateTimeFormatter
            get() = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                .withZone(ZoneId.systemDefault())
    }
}
