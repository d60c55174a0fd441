package ai.galdator.confidential

/**
 * Verifies the GPU evidence of one of the other listed models against NVIDIA NRAS with the list nonce.
 *
 * A missing or empty payload is reported as listed-inconclusive without asking NRAS. A failed or
 * inconclusive verdict is re-labelled as its listed counterpart, keeping the reason; any other verdict
 * is returned as it is.
 *
 * [service] is the NRAS caller handed down from the session.
 */
internal suspend fun ConfidentialSession.verifyOthersGpu(
    payload: String?,
    listNonce: String?,
    service: suspend (String, String?) -> NrasVerification,
): NrasVerification {
    // An empty string is treated like null, so NRAS is never called with an empty payload.
    if (payload.isNullOrEmpty()) {
        return NrasVerification.ListedInconclusive("the model's hardware attestation is unavailable.")
    }
    // Every listed model shares the list nonce rather than the model's own nonce.
    val v = verifyGpuCheck(service, listNonce, payload)
    return when (v) {
        is NrasVerification.Failed -> NrasVerification.ListedFailed(v.reason)

        is NrasVerification.Inconclusive -> NrasVerification.ListedInconclusive(v.reason)

        else -> v
    }
}
