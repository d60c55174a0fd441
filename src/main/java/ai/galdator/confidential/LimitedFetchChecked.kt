package ai.galdator.confidential

/**
 * Size-limited fetch on a plain [HttpClient]: calls the client, then rejects
 * a body over [limit] with [HttpBodyTooLarge].
 */
internal suspend fun limitedFetchChecked(
    http: HttpClient, url: String, headers: Map<String, String>, limit: Int,
): Pair<Int, ByteArray> {
    val r = http(url, headers)
    // The client has already read the full body; the limit only rejects it afterwards.
    if (r.second.size > limit) throw HttpBodyTooLarge()
    return r
}

/** The attestation transport: GET of a URL with headers, giving the status and the body bytes. */
typealias HttpClient = suspend (String, Map<String, String>) -> Pair<Int, ByteArray>
