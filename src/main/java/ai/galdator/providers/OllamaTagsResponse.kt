/*
 * Serializable data classes model the installed-models listing; every property except a model's
 * name has a default, so absent JSON keys decode to an empty list, nulls or an empty Details.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

/**
 * Response from Ollama's /api/tags: the list of installed models.
 */
@Serializable
data class OllamaTagsResponse(val models: List<Model> = emptyList()) {

    /**
     * Decoding an entry fails if its name key is missing, because name is its only property
     * without a default.
     */
    @Serializable
    data class Model(
        val name: String,
        val model: String? = null,
        val size: Long? = null,
        val digest: String? = null,
        val details: Details = Details(),
    ) {

        @Serializable
        data class Details(
            val family: String? = null,
            val parameter_size: String? = null,
            val quantization_level: String? = null,
        )
    }
}
