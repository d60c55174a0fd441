package ai.galdator.confidential

/**
 * Fetches the attestation record for one endpoint through the shared fetch.
 */
internal suspend fun fetchRecord(
    base: String,
    model: String,
    apiKey: String,
    label: String,
    etag: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    log: (String) -> Unit,
): AttestationRecord =
    AttestationService.fetch(
        baseUrl = base,
        model = model,
        apiKey = apiKey,
        logTag = label,
        // An empty etag means there is none.
        knownFp = etag.ifEmpty { null },
        http = http,
        log = log,
    )
