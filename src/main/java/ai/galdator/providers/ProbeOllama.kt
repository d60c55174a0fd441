/*
 * Lists the models at an Ollama base URL through its adapter, as a probe result.
 */
package ai.galdator.providers

suspend fun probeOllama(baseUrl: String): EndpointModelCatalog.ProbeResult = OllamaAdapter.listModels(baseUrl)
