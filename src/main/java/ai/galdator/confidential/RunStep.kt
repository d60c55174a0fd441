package ai.galdator.confidential

/**
 * One row of the verification run: what was asked, the verdict, and the detail
 * that makes it checkable.
 *
 * `id` is the row's identity, built from its label and detail rather than its
 * position.
 */
data class RunStep(
    val label: String,
    val detail: String,
    val status: RunStepStatus,
    val url: String? = null,
    val links: List<RunLink> = emptyList(),
) {
    /**
     * Rows with the same label and detail share an id, even when their status differs.
     */
    val id: String get() = "$label·$detail"
}
