package ai.galdator.confidential

/** Model attestation through the gateway (8-byte nonce, log tag "gateway"). */
internal suspend fun fetchModelAttestationGateway(
    baseUrl: String,
    model: String,
    apiKey: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    log: (String) -> Unit,
): AttestationService.ModelAttestationData =
    AttestationService.fetchModelAttestation(
        base = baseUrl,
        gateway = true,
        model = model,
        apiKey = apiKey,
        nonceBytes = 8,
        logTag = "gateway",
        http = http,
        log = log,
    )
