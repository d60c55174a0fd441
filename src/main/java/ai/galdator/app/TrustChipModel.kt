package ai.galdator.app

import ai.galdator.confidential.AttestationState
import ai.galdator.confidential.TrustChipMode
import ai.galdator.confidential.TrustVerdict

/**
 * One trust-chip presentation: the caption, the tone derived from the mode, the mode
 * itself and whether the chip shows as sealed.
 */
data class TrustChipModel(
    val label: String,
    val tone: TrustTone,
    val mode: TrustChipMode,
    /** True only for a soft-degrade chip whose seal still holds. */
    val sealed: Boolean = false,
) {
    /**
     * The caption's softButSealed and the `sealed` flag both require SOFT_DEGRADE, so they always
     * agree. For example, VERIFIED with softButSealed = true gives sealed = false.
     */
    companion object {
        /** `unpublishedButSealed` and `softButSealed` feed the caption — see
         *  [TrustVerdict.chipCaption]. The seal only counts in soft-degrade mode. */
        fun from(
            mode: TrustChipMode,
            state: AttestationState,
            unpublishedButSealed: Boolean,
            softButSealed: Boolean = false,
        ) = TrustChipModel(
            label = TrustVerdict.chipCaption(
                mode, state, unpublishedButSealed,
                softButSealed = mode == TrustChipMode.SOFT_DEGRADE && softButSealed,
            ),
            tone = when (mode) {
                // Tone comes from `mode` alone; `state` only changes the caption. The `when` must
                // cover every TrustChipMode.
                TrustChipMode.VERIFIED -> TrustTone.OK
                TrustChipMode.VERIFYING -> TrustTone.VERIFYING
                TrustChipMode.SOFT_DEGRADE -> TrustTone.ADVISORY
                // A mismatch and a hard block read the same, as FAILED.
                TrustChipMode.HARD_BLOCK, TrustChipMode.MISMATCH -> TrustTone.FAILED
                TrustChipMode.ON_DEVICE, TrustChipMode.SELF_HOSTED, TrustChipMode.NONE -> TrustTone.NEUTRAL
            },
            mode = mode,
            sealed = mode == TrustChipMode.SOFT_DEGRADE && softButSealed,
        )
    }
}
