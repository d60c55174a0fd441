package ai.galdator.confidential

/** galdator's code-audit outcome for the software that can read a message once it is unsealed. */
enum class EverydayAuditState { REVIEWED, REVIEWED_WITH_CAVEAT, INCOMPLETE, LEAKS }

/* An unreviewed running manager turns a reviewed verdict into an incomplete one; any other
   state is returned unchanged. */
fun withRunningManager(
    state: EverydayAuditState?,
    managerUnreviewed: Boolean,
): EverydayAuditState? =
    if (managerUnreviewed &&
        (state == EverydayAuditState.REVIEWED || state == EverydayAuditState.REVIEWED_WITH_CAVEAT)
    ) EverydayAuditState.INCOMPLETE else state

/* Worst-first: a leak wins, then missing coverage, no classes, or an unknown or inconclusive
   class make it incomplete, then a compromisable class adds a caveat. */
fun everydayAuditState(
    classes: List<AuditVerdictClass?>,
    allTouchersCovered: Boolean,
): EverydayAuditState = when {
    // Checked first, so a leak wins even when coverage is incomplete.
    AuditVerdictClass.LEAKS in classes -> EverydayAuditState.LEAKS
    // An empty class list counts as incomplete, never as reviewed.
    !allTouchersCovered || classes.isEmpty() -> EverydayAuditState.INCOMPLETE
    // A null class is treated the same as inconclusive.
    classes.any { it == null || it == AuditVerdictClass.INCONCLUSIVE } -> EverydayAuditState.INCOMPLETE
    // Reached only when nothing worse applies.
    AuditVerdictClass.COMPROMISABLE in classes -> EverydayAuditState.REVIEWED_WITH_CAVEAT
    else -> EverydayAuditState.REVIEWED
}

/**
 * The everyday trust surface: one projection of a model's attestation, audit and e2ee state that
 * the hero title and subtitle, the trust-signal chip and the everyday ladder all read, so they
 * cannot disagree.
 *
 * A hard failure ([Input.degradeIsHardFailure]) blocks the send; a soft degrade only asks for
 * confirmation. The two are kept as separate signals.
 *
 * This is a pure object: it is derived from [Input] alone, with no UI or I/O.
 */
data class TrustVerdict(
    /** What the send must do: allow, confirm or block. */
    val sendPolicy: TrustSendPolicy,
    val heroTitle: String,
    val heroSubtitle: String,
    /** The hero's trust-signal chip state. */
    val chipMode: TrustChipMode,
    /** The caption [chipMode] always renders with. */
    val chipCaption: String,
    /** The everyday ladder: the chat-level rows, plus the audit row when it applies. */
    val everydayClaims: List<TrustClaim>,
) {
    companion object {
        /** The chip caption for a soft-degraded session that is still sealed. */
        const val SEALED_UNCONFIRMED_CAPTION = "encrypted · hardware not confirmed"

        /**
         * Whether, and how, the send is gated:
         *   - `requiresConfirmation`: without it the send is allowed.
         *   - `hardFailure`: when confirmation is required, blocks outright instead of asking.
         */
        fun sendPolicy(requiresConfirmation: Boolean, hardFailure: Boolean): TrustSendPolicy = when {
            // Without requiresConfirmation the send is allowed, even when hardFailure is true. So
            // sendPolicy(false, true) is ALLOW, while chipMode can still show HARD_BLOCK.
            !requiresConfirmation -> TrustSendPolicy.ALLOW
            hardFailure -> TrustSendPolicy.BLOCK
            else -> TrustSendPolicy.CONFIRM
        }

        /**
         * Order matters: the first match wins. A hard failure shows HARD_BLOCK even while
         * attestation is still VERIFYING, and it does not need requiresConfirmation to be set.
         */
        fun chipMode(input: Input): TrustChipMode = when {
            input.degradeIsHardFailure -> TrustChipMode.HARD_BLOCK
            // A mismatch only shows over OK or VERIFYING. With DEGRADED, mismatched replies still
            // show SOFT_DEGRADE.
            input.mismatchedResponseCount > 0 &&
                (input.attestationState == AttestationState.OK ||
                    input.attestationState == AttestationState.VERIFYING) -> TrustChipMode.MISMATCH
            input.attestationState == AttestationState.OK -> TrustChipMode.VERIFIED
            input.attestationState == AttestationState.VERIFYING -> TrustChipMode.VERIFYING
            input.attestationState == AttestationState.DEGRADED -> TrustChipMode.SOFT_DEGRADE
            // NONE: say where an unattested model runs — on this device, on the user's own
            // machine, or neither.
            input.isLocal -> TrustChipMode.ON_DEVICE
            input.isSelfHosted -> TrustChipMode.SELF_HOSTED
            else -> TrustChipMode.NONE
        }

        /**
         * The caption a mode always renders. [state] is only consulted by
         * [TrustChipMode.VERIFIED], [TrustChipMode.VERIFYING], [TrustChipMode.SOFT_DEGRADE] and
         * [TrustChipMode.NONE].
         *
         * [unpublishedButSealed] / [softButSealed] let the `SOFT_DEGRADE` caption name a sealed
         * session's reason; otherwise it falls back to the generic [AttestationState.caption].
         */
        fun chipCaption(
            mode: TrustChipMode,
            state: AttestationState,
            unpublishedButSealed: Boolean = false,
            softButSealed: Boolean = false,
        ): String = when (mode) {
            TrustChipMode.HARD_BLOCK -> "verification failed — sending blocked"
            TrustChipMode.MISMATCH -> "a reply didn\u2019t check out"
            TrustChipMode.VERIFIED -> state.caption
            TrustChipMode.VERIFYING -> state.caption
            TrustChipMode.SOFT_DEGRADE -> when {
                unpublishedButSealed -> "encrypted — image unpublished"
                softButSealed -> SEALED_UNCONFIRMED_CAPTION
                else -> state.caption
            }
            TrustChipMode.ON_DEVICE -> "on this device"
            TrustChipMode.SELF_HOSTED -> "on your own machine"
            TrustChipMode.NONE -> state.caption
        }

        /**
         * The status of the ladder's `sealed` row when the key is bound, from the enclave-listing
         * outcome: a checked listing is OK once hardware checks are done, an unfinished or failed
         * listing is an alert, and a failed check is a failure.
         */
        fun sealedStatus(
            hardwareChecksPending: Boolean,
            listed: KeyCustodyCopy.Listed,
        ): TrustClaim.Status = when (listed) {
            // A checked listing stays PENDING until the hardware checks finish. Only then does it
            // turn OK.
            KeyCustodyCopy.Listed.CHECKED -> if (hardwareChecksPending) {
                TrustClaim.Status.PENDING
            } else {
                TrustClaim.Status.OK
            }
            KeyCustodyCopy.Listed.CHECKING -> TrustClaim.Status.PENDING
            KeyCustodyCopy.Listed.LIST_FAILED -> TrustClaim.Status.ALERT
            KeyCustodyCopy.Listed.UNFINISHED -> TrustClaim.Status.ALERT
            KeyCustodyCopy.Listed.FAILED -> TrustClaim.Status.FAIL
        }

        /**
         * The send policy and the chip read different flags: the chip blocks on
         * degradeIsHardFailure alone, while the policy and the hero's paused text also need
         * requiresConfirmation.
         */
        fun make(input: Input): TrustVerdict {
            val sendPolicy = sendPolicy(input.requiresConfirmation, input.degradeIsHardFailure)
            val chipMode = chipMode(input)
            return TrustVerdict(
                sendPolicy = sendPolicy,
                heroTitle = heroTitle(input, input.requiresConfirmation),
                heroSubtitle = heroSubtitle(input, input.requiresConfirmation),
                chipMode = chipMode,
                chipCaption = chipCaption(
                    mode = chipMode,
                    state = input.attestationState,
                    unpublishedButSealed = input.unpublishedButSealed,
                    softButSealed = false,
                ),
                everydayClaims = everydayClaims(input),
            )
        }

        private fun heroTitle(input: Input, paused: Boolean): String {
            // The model name, followed by its quant when one is known.
            val encryptedModel = input.quant?.let { "${input.modelName} · $it" } ?: input.modelName
            // Precedence: VERIFYING, then paused or blocked, then mismatches, then unpublished,
            // then reviewed. A blocked send therefore reads "verifying…" until attestation
            // settles.
            return when {
                input.attestationState == AttestationState.VERIFYING -> "verifying…"
                paused -> when {
                    // A hard failure denies the send; "sending paused" is the soft posture.
                    input.degradeIsHardFailure -> "sending blocked"
                    else -> "sending paused"
                }
                // A count of 0 or less skips this branch, so negative counts never render.
                input.mismatchedResponseCount > 0 -> when (input.mismatchedResponseCount) {
                    1 -> "one reply didn\u0027t check out"
                    else -> "${input.mismatchedResponseCount} replies didn\u0027t check out"
                }
                // When the audit found leaks, the unpublished wording is dropped for the plain
                // title.
                input.unpublishedButSealed && input.auditState != EverydayAuditState.LEAKS ->
                    "encrypted to $encryptedModel — one image unpublished"
                // Only a REVIEWED audit with provenance checked names the enclave key.
                // REVIEWED_WITH_CAVEAT, INCOMPLETE and null fall to the plain title.
                input.auditState == EverydayAuditState.REVIEWED &&
                    !input.provenanceUnchecked ->
                    "encrypted to ${input.modelName}'s enclave key${input.quant?.let { " · $it" } ?: ""}"
                else -> "encrypted to $encryptedModel"
            }
        }

        /**
         * Same precedence as heroTitle for the first three branches, so the title and subtitle
         * describe the same state.
         */
        private fun heroSubtitle(input: Input, paused: Boolean): String = when {
            input.attestationState == AttestationState.VERIFYING ->
                "confirming this conversation runs inside ${input.modelName}\u0027s sealed hardware."
            paused -> buildString {
                // With no reason given, the generic sentence is used. The blocked or confirm
                // clause is always appended after it.
                append(input.e2eeDegradedReason ?: "end-to-end encryption isn\u0027t established.")
                append(
                    if (input.degradeIsHardFailure) {
                        " sending is blocked until it re-verifies."
                    } else {
                        " nothing is sent without your confirmation."
                    },
                )
            }
            input.mismatchedResponseCount > 0 -> buildString {
                val s = when (input.mismatchedResponseCount) {
                    1 -> "one reply"
                    else -> "${input.mismatchedResponseCount} replies"
                }
                // For example, a count of 3 reads "… but 3 replies couldn't be verified — read
                // below."
                append("your session is still sealed and encrypted to ${input.modelName}, but $s couldn\u0027t ")
                append("be verified")
                append(" — read below.")
            }
            input.auditState == EverydayAuditState.LEAKS ->
                input.leaksExposure?.let {
                    "sealed to the model\u0027s hardware on the way in. a review of this exact build found: $it"
                } ?: ("sealed to the model\u0027s hardware on the way in. " +
                    "not everything that handles it inside has been reviewed — see below.")
            input.provenanceUnchecked ->
                "sealed to the model\u0027s hardware on the way in. galdator couldn\u0027t check the running code against public source just now."
            input.unpublishedButSealed ->
                "your message is still sealed to ${input.modelName}\u0027s hardware key. " +
                    "one running image has no published attestation — see the ladder."
            // A null audit state also lands here, since null is not REVIEWED.
            input.auditState != EverydayAuditState.REVIEWED ->
                "sealed to the model\u0027s hardware on the way in. " +
                    "not everything that handles it inside has been reviewed — see below."
            else -> "sealed to ${input.modelName}'s enclave key. " +
                "near.ai\u0027s key service decides which secure enclaves hold it."
        }

        private fun everydayClaims(input: Input): List<TrustClaim> {
            val quantDriftClaim =
                if (input.quantDrift) {
                    TrustClaim(
                        "drift",
                        TrustClaim.Status.INFO,
                        "it\u0027s more compressed than the name says",
                        "answers may be slightly lower quality than the full-size model — your privacy isn\u0027t affected.",
                    )
                } else {
                    null
                }
            val attesting = input.attestationState == AttestationState.VERIFYING
            val modelName = input.modelName

            // e2eeKeyBound is three-valued: true binds, false fails, null is still undecided.
            val sealed = when {
                input.e2eeKeyBound == true -> TrustClaim(
                    "sealed",
                    sealedStatus(input.hardwareChecksPending, input.listedEnclaves),
                    "sealed to $modelName\u0027s enclave key",
                    KeyCustodyCopy.sealedDetail(input.deviceBoundary, modelName, input.listedEnclaves),
                )
                input.e2eeKeyBound == false -> TrustClaim(
                    "sealed",
                    TrustClaim.Status.FAIL,
                    "couldn\u0027t seal this chat",
                    "${input.deviceSubject} couldn\u0027t confirm $modelName holds the key — so nothing has been sent.",
                )
                // Key binding not decided yet.
                else -> TrustClaim(
                    "sealed",
                    TrustClaim.Status.PENDING,
                    "sealing this chat to $modelName",
                    KeyCustodyCopy.sealingPending(modelName),
                )
            }

            // The ladder's row order is fixed: message, sealed, identity, then the audit, drift
            // and signed rows when they apply.
            val claims = ArrayList<TrustClaim>()
            claims += TrustClaim(
                "msg",
                TrustClaim.Status.ORIGIN,
                "your message",
                "readable only here",
            )
            claims += sealed
            // A null provenance state, or any state not listed, shows as PENDING.
            val identity = when (input.provenanceState) {
                // A check that didn't run is an INFO note, not a failure.
                StepState.UNCHECKED -> TrustClaim(
                    "identity",
                    TrustClaim.Status.INFO,
                    "couldn\u0027t check the running code right now — github didn\u0027t answer. galdator will try again.",
                    "",
                )
                // The detail is provenanceDetail as given, which defaults to an empty string.
                StepState.STUCK -> TrustClaim(
                    "identity",
                    TrustClaim.Status.FAIL,
                    "couldn\u0027t confirm it\u0027s the published $modelName",
                    input.provenanceDetail,
                )
                StepState.DONE -> TrustClaim(
                    "identity",
                    TrustClaim.Status.OK,
                    "it\u0027s the real, published $modelName",
                    "it\u0027s the pinned, published build — checked, so a swap would show up as a mismatch.",
                )
                // No provenance state yet: the check is still running.
                else -> TrustClaim(
                    "identity",
                    TrustClaim.Status.PENDING,
                    "checking it\u0027s the real, published $modelName",
                    "the model checks out — one code check is still finishing.",
                )
            }
            claims += identity
            // The audit row is left out entirely while auditState is null.
            auditClaim(input.auditState, input.leaksExposure)?.let { claims += it }
            quantDriftClaim?.let { claims += it }
            // The signature row shows once the model has a signing address, or while attesting.
            if (input.hasSigningAddress || attesting) {
                val signedModel = KeyCustodyCopy.replySigned(modelName)
                // STUCK fails and DONE is OK. Any other state, including null, is PENDING while
                // attesting and OK otherwise.
                val signed = when (input.responseSigState) {
                    StepState.STUCK -> TrustClaim(
                        "signed",
                        TrustClaim.Status.FAIL,
                        "a reply didn\u0027t come back signed",
                        KeyCustodyCopy.replySignatureFailed(modelName),
                    )
                    StepState.DONE -> TrustClaim(
                        "signed",
                        TrustClaim.Status.OK,
                        "every reply comes back signed by $modelName",
                        signedModel,
                    )
                    else -> TrustClaim(
                        "signed",
                        if (attesting) TrustClaim.Status.PENDING else TrustClaim.Status.OK,
                        if (attesting) {
                            "checking each reply\u0027s signature"
                        } else {
                            "every reply comes back signed by $modelName"
                        },
                        if (attesting) {
                            "still confirming — not yet green."
                        } else {
                            signedModel
                        },
                    )
                }
                claims += signed
            }
            return claims
        }

        /** The everyday audit row for [state], or none when there is no audit state yet. */
        private fun auditClaim(state: EverydayAuditState?, leaksExposure: String?): TrustClaim? = when (state) {
            null -> null
            // The title is the exposure text when one is given, otherwise a generic line.
            EverydayAuditState.LEAKS -> TrustClaim(
                "audit",
                TrustClaim.Status.ALERT,
                leaksExposure ?: "not everything here has been reviewed yet",
                "The seal still protects your message on the way in; this is about what happens after it's unlocked.",
                "see the proof",
                "known code",
                true,
            )
            EverydayAuditState.REVIEWED -> TrustClaim(
                "audit",
                TrustClaim.Status.OK,
                "the code that can read your message was reviewed",
                "galdator read the software that handles your unlocked message — in this exact setup, none of it is set to copy your words anywhere else.",
                "see the proof",
                "known code",
                true,
            )
            EverydayAuditState.REVIEWED_WITH_CAVEAT -> TrustClaim(
                "audit",
                TrustClaim.Status.INFO,
                "the code that can read your message was reviewed, with a catch",
                "galdator's AI-assisted review found nothing set to copy your words in this exact setup, but someone with near.ai's operator access could change that.",
                "see the proof",
                "known code",
                true,
            )
            // Unlike the other audit rows, INCOMPLETE passes only the four leading fields.
            EverydayAuditState.INCOMPLETE -> TrustClaim(
                "audit",
                TrustClaim.Status.INFO,
                "not everything here has been reviewed yet",
                "some of the software that can see your unlocked message hasn't been reviewed — a gap in the checking, not an all-clear.",
            )
        }
    }

    data class Input(
        val attestationState: AttestationState,
        /** The send needs the user's confirmation (or is blocked, with [degradeIsHardFailure]). */
        val requiresConfirmation: Boolean = false,
        /** A hard failure blocks the send outright. */
        val degradeIsHardFailure: Boolean = false,
        /** How many replies didn't check out; 0 when none. */
        val mismatchedResponseCount: Int = 0,
        /** The model the conversation is encrypted to. */
        val modelName: String = "",
        val quant: String? = null,
        val providerDisplayName: String = "",
        /** True for device-local providers. */
        val isLocal: Boolean = false,
        /** True when the configured provider runs on the user's own machine. */
        val isSelfHosted: Boolean = false,
        /** Whether the session key is bound to the model's enclave; null while undecided. */
        val e2eeKeyBound: Boolean? = null,
        val provenanceUnchecked: Boolean = false,
        val hardwareChecksPending: Boolean = false,
        val listedEnclaves: KeyCustodyCopy.Listed = KeyCustodyCopy.Listed.CHECKING,
        val provenanceState: StepState? = null,
        val provenanceDetail: String = "",
        val responseSigState: StepState? = null,
        val hasSigningAddress: Boolean = false,
        val quantDrift: Boolean = false,
        /** galdator's code-audit state; null when there is none yet. */
        val auditState: EverydayAuditState? = null,
        val deviceBoundary: String = "",
        /** Mid-sentence subject of the "couldn't confirm" sealed row. */
        val deviceSubject: String = "",
        val e2eeDegradedReason: String? = null,
        /** A sealed session whose running image has no published attestation. */
        val unpublishedButSealed: Boolean = false,
        /** Names what the audit found exposed, used as the audit row's title. */
        val leaksExposure: String? = null,
    )
}
