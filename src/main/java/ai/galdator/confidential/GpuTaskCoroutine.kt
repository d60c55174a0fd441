/*
 * Stores the arguments for AttestationService.fetchGpuData and runs it when invoked, giving a
 * nullable GpuNodeData. The top-level fetchGpuTask builds one of these and invokes it at once, so
 * both ways return the same result.
 */
package ai.galdator.confidential

/**
 * GPU 证明任务：在协程中调用 AttestationService.fetchGpuData。
 */
internal class GpuTaskCoroutine(
    private val url: String,
    private val apiKey: String,
    private val model: String,
    private val http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    private val directBase: suspend (String) -> String?,
    private val log: (String) -> Unit,
) {
    /**
     * The values are passed on unchanged. The order is url, apiKey, model, which differs from the
     * model attestation task, where model comes before apiKey.
     */
    suspend operator fun invoke(): AttestationService.GpuNodeData? =
        AttestationService.fetchGpuData(url, apiKey, model, http, directBase, log)
}

/** The GPU node's attestation fetched through a [GpuTaskCoroutine]; null when the node gave none. */
internal suspend fun fetchGpuTask(
    url: String,
    apiKey: String,
    model: String,
    http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    directBase: suspend (String) -> String?,
    log: (String) -> Unit,
): AttestationService.GpuNodeData? = GpuTaskCoroutine(url, apiKey, model, http, directBase, log)()
