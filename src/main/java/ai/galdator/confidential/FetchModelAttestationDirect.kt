package ai.galdator.confidential

/**
 * Model attestation against a direct source: 8 attempts when the source is
 * authoritative, otherwise 1, logged under the source's label.
 */
internal suspend fun fetchModelAttestationDirect(
    src: AttestationService.DirectSource,
    model: String,
    apiKey: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    log: (String) -> Unit,
): AttestationService.ModelAttestationData? =
    AttestationService.fetchModelAttestation(
        endpoint = src.base,
        includeModelParam = false,
        expectedModel = model,
        apiKey = apiKey,
        maxAttempts = if (src.authoritative) 8 else 1,
        label = src.label,
        http = http,
        log = log,
    )
