package ai.galdator.confidential

/**
 * Model attestation against a direct source: a nonce of 8 bytes when the source is
 * authoritative, otherwise 1, logged under the source's label.
 */
internal suspend fun fetchModelAttestationDirect(
    src: AttestationService.DirectSource,
    model: String,
    apiKey: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    log: (String) -> Unit,
): AttestationService.ModelAttestationData =
    AttestationService.fetchModelAttestation(
        base = src.base,
        gateway = false,
        model = model,
        apiKey = apiKey,
        nonceBytes = if (src.authoritative) 8 else 1,
        logTag = src.label,
        http = http,
        log = log,
    )
