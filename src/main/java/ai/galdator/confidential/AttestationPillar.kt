/*
 * Immutable value holding a pillar's id, title, image name, state, summary and chip texts, and its
 * list of checks.
 */
package ai.galdator.confidential

/**
 * Generated equality and copy cover all seven fields, including the checks list.
 */
data class AttestationPillar(
    val id: String,
    val title: String,
    val systemImage: String,
    val state: PillarState,
    val summaryLine: String,
    val chipLabel: String,
    val checks: List<PillarCheck>,
)
