/*
 * Response body decoded by kotlinx.serialization, where a "version" string field is required
 * because it has no default.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

@Serializable
data class OllamaVersionResponse(val version: String)
