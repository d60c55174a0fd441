/*
 * Serializable request body for an Ollama model pull, streaming progress by default.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

@Serializable
data class OllamaPullRequest(
    val model: String,
    val stream: Boolean = true,
    val insecure: Boolean = false,
)
