package ai.galdator.confidential

/**
 * Outcome of obtaining and verifying the active model's pinned artifact. Only [Verified]
 * carries an artifact YAML; a [HashMismatch]/[FetchFailed] carries none, so a caller cannot
 * read a YAML from a failed outcome.
 */
sealed interface ModelLayerFetch {
    /** The artifact YAML that passed verification. */
    data class Verified(val yaml: String) : ModelLayerFetch
    data class HashMismatch(val expected: String, val got: String) : ModelLayerFetch
    data object FetchFailed : ModelLayerFetch
}
