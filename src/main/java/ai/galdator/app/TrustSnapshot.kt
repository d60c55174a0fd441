package ai.galdator.app

import ai.galdator.confidential.AttestationState
import ai.galdator.confidential.AttestationSummary
import ai.galdator.confidential.TrustSendPolicy
import ai.galdator.confidential.TrustVerdict
import ai.galdator.confidential.VerificationSection

/**
 * Everything the ladder renders, bundled in one value. The send policy, report and
 * chain nodes are carried here alongside the verdict.
 */
data class TrustSnapshot(
    val state: AttestationState,
    val summary: AttestationSummary,
    val verdict: TrustVerdict,
    val chip: TrustChipModel,
    val isPaused: Boolean,
    val modelName: String,
    val providerDisplayName: String,
    val heroTone: TrustTone,
    val metaLine: String,
    val none: NoneScreen?,
    val alertTitle: String,
    val alertMessage: String,
    val bypassLabel: String?,
    val e2eeDegradedReason: String?,
    // Detail content, empty by default.
    val sendChoices: List<E2EESendChoice> = emptyList(),
    val proof: List<VerificationSection> = emptyList(),
    val expertNodes: List<ChainNode> = emptyList(),
    val reportText: String = "",
    val selfVerifyScript: String? = null,
    val expert: ExpertSections = ExpertSections(),
    val composerPolicy: TrustSendPolicy = verdict.sendPolicy,
    val chainHalted: Boolean = false,
    val askIsTierDowngrade: Boolean = false
)
