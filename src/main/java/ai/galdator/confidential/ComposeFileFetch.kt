package ai.galdator.confidential

// outcome of fetching one compose file.
sealed interface ComposeFileFetch {
    /**
     * sha256 is lowercased before it is compared with the pin, so its case never matters.
     */
    data class Digest(val sha256: String, val services: List<String>? = null) : ComposeFileFetch
    data object NotFound : ComposeFileFetch
    data object Failed : ComposeFileFetch
}
