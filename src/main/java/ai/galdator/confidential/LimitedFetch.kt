package ai.galdator.confidential

/** Size-limited fetch through the client's own [AttestationService.LimitedHttp.getLimited]. */
internal suspend fun limitedFetch(
    http: HttpClient, url: String, headers: Map<String, String>, limit: Int,
): Pair<Int, ByteArray> = (http as AttestationService.LimitedHttp).getLimited(url, headers, limit)
