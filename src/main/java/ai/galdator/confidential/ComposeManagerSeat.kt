/*
 * Holds a declared value, an optional running value, and their source.
 */
package ai.galdator.confidential

data class ComposeManagerSeat(
    val declared: String,
    val running: String?,
    val source: Source,
) {
    enum class Source { DEPLOY_LOG, DECLARED_ONLY }
}
