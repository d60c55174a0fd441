package ai.galdator.confidential

sealed interface NrasVerification {
    val reason: String? get() = null
    /**
     * Only Verified counts; a ListedInconclusive result is not verified.
     */
    val isVerified: Boolean get() = this is Verified
    /**
     * ListedFailed counts as a hard failure, but ListedInconclusive does not.
     */
    val isHardFailure: Boolean get() = this is Failed || this is ListedFailed

    /** Every check passed. */
    data object Verified : NrasVerification

    /** The check failed; carries the reason. */
    data class Failed(override val reason: String) : NrasVerification

    /** Another enclave listed for this model failed verification. */
    data class ListedFailed(val nvidia: String) : NrasVerification {
        /**
         * This is a fixed sentence and does not include the nvidia value.
         */
        override val reason: String
            get() = "another enclave near.ai lists for this model failed verification."
    }

    /** Another enclave listed for this model did not finish its check. */
    data class ListedInconclusive(val nvidia: String) : NrasVerification {
        override val reason: String get() = KeyCustodyCopy.listedSentence(KeyCustodyCopy.Listed.UNFINISHED)
    }

    /** The check did not reach a verdict. */
    data class Inconclusive(override val reason: String) : NrasVerification

    /**
     * Within each rank, worst returns the earliest match in list order. For example, [Verified,
     * ListedFailed] gives the ListedFailed.
     */
    companion object {
        const val EVIDENCE_ABSENT = "the model's hardware attestation is unavailable."
        const val GALDATOR_FAULT = "this check failed inside galdator, so it proves nothing."

        /**
         * One outcome for a set of per-enclave results: any hard failure, else any inconclusive,
         * else any listed inconclusive, else verified; null when there are no results.
         */
        fun worst(results: List<NrasVerification>): NrasVerification? =
            results.firstOrNull { it.isHardFailure }
                ?: results.firstOrNull { it is Inconclusive }
                ?: results.firstOrNull { it is ListedInconclusive }
                ?: if (results.isEmpty()) null else Verified
    }
}
