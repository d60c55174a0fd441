package ai.galdator.confidential

/**
 * A failed response from the collateral host, carrying the status, host and path. `status < 0`
 * means no response at all. The message names the last non-empty path segment.
 */
class CollateralHttpException(
    val status: Int,
    val host: String,
    val path: String,
) : Exception(
    if (status >= 0) {
        "HTTP $status from $host (${path.split('/').lastOrNull { it.isNotEmpty() } ?: path})"
    } else {
        "no response from $host"
    },
)
