package ai.galdator.confidential

/**
 * Two checks with the same label share the same id.
 */
data class PillarCheck(val label: String, val state: StepState, val detail: String) {
    // The label doubles as a stable id.
    val id: String get() = label
}
