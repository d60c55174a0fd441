package ai.galdator.confidential

// one render row: an attested (commit, file) pair, its pinned digest, the services using it and the
// result of checking the pin.
data class ComposeFilePair(
    val commit: String, val file: String, val fileSHA256: String,
    val latestUp: String?, val services: List<String>,
    val check: ComposeFileCheck,
) {
    /**
     * key is the (commit, file) pair that fetch results are looked up by.
     */
    val key get() = Pair(commit, file)
}
