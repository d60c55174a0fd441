package ai.galdator.confidential

/**
 * Verifies the serving model's own GPU evidence against NVIDIA NRAS with the caller's nonce.
 *
 * [service] is the NRAS caller handed down from the session.
 */
internal suspend fun ConfidentialSession.verifyModelGpu(
    payload: String,
    nonce: String,
    service: suspend (String, String) -> NrasVerification,
): NrasVerification = verifyGpuCheck(service, nonce, payload)
