package ai.galdator.confidential

/** One trust claim with a status and an optional jump target. */
data class TrustClaim(
    val id: String,
    val status: Status,
    val title: String,
    val detail: String,
    val jumpTitle: String? = null,
    val jumpTarget: String? = null,
    val jumpAtEveryday: Boolean = false,
) {
    /**
     * Reordering these constants changes their ordinals and any sort that uses them.
     */
    enum class Status { ORIGIN, OK, ALERT, INFO, FAIL, PENDING }
}
