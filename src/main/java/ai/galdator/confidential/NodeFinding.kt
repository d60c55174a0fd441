/*
 * Holds one finding about a node, with its severity, title, source and URL.
 */
package ai.galdator.confidential

data class NodeFinding(
    val id: String,
    val severity: String,
    val deployed: String?,
    val qualifier: String?,
    val title: String,
    val source: String,
    val url: String,
)
