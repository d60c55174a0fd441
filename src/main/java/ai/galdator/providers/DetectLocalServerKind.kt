/*
 * Identifies what kind of local model server answers at a base URL.
 */
package ai.galdator.providers

suspend fun detectLocalServerKind(baseUrl: String): LocalServerKind {
    // Ollama is checked first, so a server that passes both checks is reported as Ollama.
    if (OllamaAdapter.isOllama(baseUrl)) return LocalServerKind.OLLAMA
    if (LMStudioAdapter.isLMStudio(baseUrl)) return LocalServerKind.LM_STUDIO
    // Reached only when neither check matches.
    return LocalServerKind.UNKNOWN
}
