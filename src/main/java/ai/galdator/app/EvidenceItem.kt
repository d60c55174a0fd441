package ai.galdator.app

import ai.galdator.confidential.StepState

/** A labelled evidence entry with its step state and detail. */
data class EvidenceItem(
    val label: String,
    val state: StepState,
    val detail: String,
)
