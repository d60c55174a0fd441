/*
 * Returns the set of model names that the Ollama adapter reports as loaded at the base URL.
 */
package ai.galdator.providers

suspend fun loadedOllamaModels(baseUrl: String): Set<String> = OllamaAdapter.loadedModels(baseUrl)
