/*
 * Fetches the two model listings from one base URL in coroutines launched on the caller's scope,
 * then hands both results to XAIAdapter.assemble for a single probe result.
 */
package ai.galdator.providers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun probeEndpoints(
    scope: CoroutineScope,
    baseUrl: String,
    apiKey: String,
    fetch: BlockingHTTP
): EndpointModelCatalog.ProbeResult {
    // both endpoints are requested concurrently
    val language = scope.async {
        XAIAdapter.fetch(
            XAIAdapter.LanguageModelsResponse.serializer(),
            baseUrl + "/language-models",
            apiKey,
            fetch
        )
    }

    val models = scope.async {
        XAIAdapter.fetch(
            XAIAdapter.ModelsResponse.serializer(),
            baseUrl + "/models",
            apiKey,
            fetch
        )
    }

    // Both requests are already running, so awaiting in this order does not serialize them; if
    // either body throws, its await rethrows here.
    val languageResult = language.await()
    val modelsResult = models.await()
    return XAIAdapter.assemble(languageResult, modelsResult)
}
