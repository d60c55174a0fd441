package ai.galdator.confidential

/** One scope line with an optional detail and a tone. */
data class TrustScopeLine(
    val text: String,
    val detail: String?,
    val tone: Tone,
) {
    /**
     * Declaration order sets each tone's ordinal; reordering alters ordinal-based comparisons.
     */
    enum class Tone { PROVEN, CAUTION, BROKEN, QUIET }
}
