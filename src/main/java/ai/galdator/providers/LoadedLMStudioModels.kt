/*
 * Returns the set of model names that the LM Studio adapter reports as loaded at the base URL.
 */
package ai.galdator.providers

suspend fun loadedLMStudioModels(baseUrl: String): Set<String> =
    LMStudioAdapter.loadedModels(baseUrl)
