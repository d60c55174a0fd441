package ai.galdator.providers

/**
 * A fetch failure during a local-model download. [discardPartial] is set
 * when the partial file must be thrown away and refetched rather than
 * resumed.
 */
class LocalDownloadError(
    message: String,
    val discardPartial: Boolean = false,
) : Exception(message)
