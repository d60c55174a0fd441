/*
 * Request body holding one model name, which kotlinx.serialization writes as a "model" field.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

@Serializable
data class OllamaShowRequest(val model: String)
