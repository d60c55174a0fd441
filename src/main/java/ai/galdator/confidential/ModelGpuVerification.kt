package ai.galdator.confidential

import java.util.concurrent.CancellationException

/**
 * Verifies the serving model's own GPU evidence against NVIDIA NRAS with the caller's nonce.
 *
 * [service] is the NRAS caller handed down from the session.
 */
internal suspend fun ConfidentialSession.verifyModelGpu(
    payload: String,
    nonce: String?,
    service: suspend (String, String?) -> NrasVerification,
): NrasVerification = verifyGpuCheck(service, nonce, payload)

/** One NRAS check of [evidence] against [evidenceNonce]; a verifier that throws proves nothing. */
internal suspend fun ConfidentialSession.verifyGpuCheck(
    service: suspend (String, String?) -> NrasVerification,
    evidenceNonce: String?,
    evidence: String,
): NrasVerification =
    try {
        service(evidence, evidenceNonce)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        warn("[nras] verifier threw: $e")
        NrasVerification.Inconclusive(ConfidentialSession.VERIFIER_ERROR)
    }
