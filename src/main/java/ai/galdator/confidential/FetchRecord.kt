package ai.galdator.confidential

/**
 * Fetches the attestation record for one endpoint through the shared fetch.
 */
internal suspend fun fetchRecord(
    base: String,
    model: String,
    apiKey: String,
    providerID: String,
    gpuNodeUrl: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    log: (String) -> Unit,
): AttestationRecord =
    AttestationService.fetch(
        baseUrl = base,
        model = model,
        apiKey = apiKey,
        providerID = providerID,
        // An empty node URL means there is none.
        gpuNodeUrl = gpuNodeUrl.ifEmpty { null },
        http = http,
        log = log,
    )
