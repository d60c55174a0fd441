package ai.galdator.app

import ai.galdator.confidential.ConfidentialSession
import ai.galdator.confidential.TierDowngradeAsk

/**
 * The sheet shown when a message can't simply be sent end-to-end: a title,
 * an explanation and the choices offered to the user.
 */
data class E2EEAsk(val title: String, val message: String, val choices: List<E2EESendChoice>) {
    companion object {
        const val PROVENANCE_PENDING_MESSAGE =
            "your message would still be sealed to the model's verified hardware key, but galdator hasn't yet confirmed that the software running on it is the published code."
        const val PROVENANCE_PENDING_TITLE = "couldn't confirm near.ai's software yet"
        const val PROVENANCE_UNCHECKED_MESSAGE =
            "your message would still be sealed to the model's verified hardware key, but galdator couldn't reach GitHub or Docker Hub to confirm that the software running on it is the published code."
        const val PROVENANCE_UNCHECKED_TITLE = "couldn't confirm near.ai's software"
        const val TIER_GAVE_UP_TITLE = "couldn't confirm near.ai's hardware"

        /** The ask for a send whose tier no longer holds: send anyway or don't send. */
        fun tierDowngrade(ask: TierDowngradeAsk): E2EEAsk =
            E2EEAsk(
                title = ask.title,
                message = ask.message,
                choices = listOf(E2EESendChoice.SendAnyway(false), E2EESendChoice.DontSend),
            )

        /**
         * The checks run in order and the first match wins; any hardFailure skips every softer ask
         * and falls to the final branch.
         */
        fun make(
            hardFailure: Boolean,
            pendingAsk: ConfidentialSession.PendingKind?,
            // The software provenance check couldn't be run.
            provenanceUnchecked: Boolean,
            // The message would still be sealed, but a check is incomplete.
            softButSealed: Boolean,
            // The provenance check failed and blocks sending.
            provenanceBlocked: Boolean,
            cause: String,
            // The hardware check gave up.
            tierGaveUp: Boolean = false,
            // near.ai's list of enclaves couldn't be loaded.
            enclaveListFailed: Boolean = false,
        ): E2EEAsk {
            // Only the provenance check is still pending.
            if (!hardFailure && pendingAsk == ConfidentialSession.PendingKind.PROVENANCE) {
                // Checked first, so a pending provenance check hides the gave-up, unchecked and
                // enclave-list asks.
                return E2EEAsk(
                    title = PROVENANCE_PENDING_TITLE,
                    message = PROVENANCE_PENDING_MESSAGE,
                    choices = E2EESendChoice.STILL_CHECKING,
                )
            }
            // The hardware check gave up, but the message would still be sealed.
            if (!hardFailure && pendingAsk == null && tierGaveUp && softButSealed) {
                // Needs both tierGaveUp and softButSealed with nothing pending; tierGaveUp alone
                // doesn't match here.
                return E2EEAsk(
                    title = TIER_GAVE_UP_TITLE,
                    message =
                        "near.ai's model list didn't load, so galdator couldn't confirm this model runs on its own hardware.",
                    choices = listOf(E2EESendChoice.SendSealedUnconfirmed, E2EESendChoice.DontSend),
                )
            }
            if (!hardFailure && pendingAsk == null && provenanceUnchecked) {
                // Offers the same choices as a blocked provenance check, via choices(false, true).
                return E2EEAsk(
                    title = PROVENANCE_UNCHECKED_TITLE,
                    message = PROVENANCE_UNCHECKED_MESSAGE,
                    choices = E2EESendChoice.choices(false, true),
                )
            }
            // The enclave list couldn't be loaded, so the other enclaves weren't checked.
            if (!hardFailure && pendingAsk == null && enclaveListFailed) {
                // Only reached when nothing is pending and neither the hardware gave-up case nor
                // the unchecked case matched.
                return E2EEAsk(
                    title = "couldn't load near.ai's list of enclaves",
                    message =
                        "your message would still be sealed to the model's key, but galdator couldn't check the other " +
                            "enclaves near.ai lists for this model, which hold the same key. retry verification to ask " +
                            "near.ai for the list again.",
                    choices = E2EESendChoice.LIST_FAILED,
                )
            }
            // Catches any other pending kind, or softButSealed without tierGaveUp.
            return if (!hardFailure && (pendingAsk != null || softButSealed)) {
                E2EEAsk(
                    title = "still checking near.ai's hardware",
                    message =
                        "some checks haven't finished. your message would still be sealed to the model's " +
                            "key, but the hardware behind that key isn't confirmed yet.",
                    choices = E2EESendChoice.STILL_CHECKING,
                )
            } else {
                // Reached on hardFailure, or when nothing is pending and nothing is softButSealed.
                E2EEAsk(
                    title =
                        when {
                            // hardFailure wins over provenanceBlocked when both hold.
                            hardFailure -> "verification failed — sending blocked"
                            provenanceBlocked -> "couldn't verify the running code"
                            else -> "end-to-end encryption unavailable"
                        },
                    message = E2EESendChoice.message(hardFailure, provenanceBlocked, cause),
                    choices = E2EESendChoice.choices(hardFailure, provenanceBlocked),
                )
            }
        }
    }
}
