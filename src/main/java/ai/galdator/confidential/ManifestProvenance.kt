package ai.galdator.confidential

/**
 * Provenance outcome of verifying the images in a manifest: either every image was verified, or some
 * failed with a reason.
 */
sealed interface ManifestProvenance {
    /** Every image was verified. [thirdParty] images are listed separately from [verified] ones. */
    data class AllVerified(val verified: List<ImageRef>, val thirdParty: List<ImageRef>) : ManifestProvenance

    /** At least one image could not be verified; [failures] lists why. [verified] and [thirdParty] list
     *  the remaining images. */
    data class Incomplete(
        val verified: List<ImageRef>,
        val failures: List<ProvenanceFailure>,
        val thirdParty: List<ImageRef>,
    ) : ManifestProvenance

    /** Every image passed. */
    val isFullyVerified: Boolean get() = this is AllVerified

    /**
     * There is at least one failure and every failure is an unverified image whose reason is a transient
     * fetch failure.
     */
    val isInconclusive: Boolean
        get() {
            // Any variant other than Incomplete is never inconclusive.
            val i = this as? Incomplete ?: return false
            // The emptiness check matters because all() is true on an empty list. A failure whose
            // reason is not Unverified casts to null, which fails the is test.
            return i.failures.isNotEmpty() && i.failures.all { (it.reason as? ImageProvenance.Unverified)
                ?.reason is ImageProvenance.Reason.FetchTransient }
        }

    /**
     * There is at least one failure and every failure is an unverified image whose reason is a failed
     * fetch.
     */
    val isUnpublishedOnly: Boolean
        get() {
            val i = this as? Incomplete ?: return false
            // Same rule as isInconclusive, but every failure must be FetchFailed.
            return i.failures.isNotEmpty() && i.failures.all { (it.reason as? ImageProvenance.Unverified)
                ?.reason is ImageProvenance.Reason.FetchFailed }
        }
}
