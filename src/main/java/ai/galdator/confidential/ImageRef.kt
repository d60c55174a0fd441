package ai.galdator.confidential

/**
 * A release-image record.
 */
data class ImageRef(
    /// Image reference.
    val image: String,
    /// Image digest.
    val digest: String,
    val sourceRepo: String? = null,
    val sourceRef: String? = null,
    val sourceCommit: String? = null,
    /// Trusted endpoint hosts for this release.
    val hosts: List<String> = emptyList(),
)
