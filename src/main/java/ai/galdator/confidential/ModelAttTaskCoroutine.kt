/*
 * Stores the arguments for AttestationService.fetchModelAttestation and runs it when invoked. The
 * top-level fetchModelAttTask is a shortcut that constructs one and calls it immediately. Either
 * way the result is a nullable ModelAttestationData, and a null result is returned unchanged.
 */
package ai.galdator.confidential

/**
 * 模型侧证明任务：在协程中调用 AttestationService.fetchModelAttestation。
 */
internal class ModelAttTaskCoroutine(
    private val baseUrl: String,
    private val model: String,
    private val apiKey: String,
    private val http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    private val directBase: suspend (String) -> String?,
    private val log: (String) -> Unit,
) {
    /**
     * Passes the stored values through unchanged, in the order baseUrl, model, apiKey, http,
     * directBase, log.
     */
    suspend operator fun invoke(): AttestationService.ModelAttestationData? =
        AttestationService.fetchModelAttestation(baseUrl, model, apiKey, http, directBase, log)
}

/** The model attestation fetched through a [ModelAttTaskCoroutine]; null when no source gave one. */
internal suspend fun fetchModelAttTask(
    baseUrl: String,
    model: String,
    apiKey: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    directBase: suspend (String) -> String?,
    log: (String) -> Unit,
): AttestationService.ModelAttestationData? = ModelAttTaskCoroutine(baseUrl, model, apiKey, http, directBase, log)()
