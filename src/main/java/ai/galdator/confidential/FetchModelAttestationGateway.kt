package ai.galdator.confidential

/** Model attestation through the gateway (8 attempts, log tag "gateway"). */
internal suspend fun fetchModelAttestationGateway(
    baseUrl: String,
    model: String,
    apiKey: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    log: (String) -> Unit,
): AttestationService.ModelAttestationData? =
    AttestationService.fetchModelAttestation(
        endpoint = baseUrl,
        includeModelParam = true,
        expectedModel = model,
        apiKey = apiKey,
        maxAttempts = 8,
        label = "gateway",
        http = http,
        log = log,
    )
