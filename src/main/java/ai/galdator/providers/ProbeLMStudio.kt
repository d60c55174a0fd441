/*
 * Lists the models at an LM Studio base URL through its adapter, as a probe result.
 */
package ai.galdator.providers

suspend fun probeLMStudio(baseUrl: String): EndpointModelCatalog.ProbeResult = LMStudioAdapter.listModels(baseUrl)
