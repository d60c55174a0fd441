package ai.galdator.confidential

// result of comparing a pinned compose-file digest against the fetched file's digest.
sealed interface ComposeFileCheck {
    // no fetch result for this pair yet
    data object Checking : ComposeFileCheck
    // fetched digest equals the pin, and every service on the pair carries that same pin
    data object Matches : ComposeFileCheck
    // fetched digest differs from the pin (or the services on the pair disagree); got is the fetched digest
    data class Mismatch(val got: String) : ComposeFileCheck
    // the fetch reported the file as not found
    data object Unpublished : ComposeFileCheck
    // the fetch failed, so nothing could be compared
    data object Inconclusive : ComposeFileCheck
    // past the per-run fetch cap: never fetched in this run
    data object NotFetched : ComposeFileCheck
}
