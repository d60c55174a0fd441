/*
 * Removes a model from an Ollama server; the adapter takes the model name before the base URL.
 */
package ai.galdator.providers

suspend fun deleteModelFromServer(baseUrl: String, modelName: String) {
    OllamaAdapter.deleteModel(modelName, baseUrl)
}
