package ai.galdator.confidential

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs the model's GPU verification and one verification per listed model concurrently
 * ([coroutineScope] + async). The model's verdict, if there is a model payload, comes first,
 * followed by the listed models' verdicts in list order.
 */
internal suspend fun ConfidentialSession.verifyGpuResults(
    modelGpuPayload: String?,
    listedGpuPayloads: List<String?>,
    modelGpuNonce: String?,
    nrasService: suspend (String, String?) -> NrasVerification,
    listNonce: String?,
): List<NrasVerification> = coroutineScope {
    // All calls start before any is awaited, so NRAS requests overlap.
    val model = modelGpuPayload?.let { async { verifyModelGpu(it, modelGpuNonce, nrasService) } }
    val others = listedGpuPayloads.map { p ->
        async { verifyOthersGpu(p, listNonce, nrasService) }
    }
    // If any verification throws, coroutineScope cancels the rest and rethrows, so no partial list
    // is returned.
    listOfNotNull(model?.await()) + others.awaitAll()
}
