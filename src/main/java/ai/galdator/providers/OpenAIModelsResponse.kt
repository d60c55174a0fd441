/*
 * Describes the JSON shape of a model-listing response as nested serializable classes: a list of
 * models, each with optional status, architecture and metadata. Only the model list and each
 * model's id are required, and every other field defaults to null so missing keys still decode. A
 * model's contextLabel turns its metadata into one display string.
 */
package ai.galdator.providers

import kotlinx.serialization.Serializable

@Serializable
data class OpenAIModelsResponse(
    val `object`: String? = null,
    val data: List<Model>
) {
    /**
     * Property names such as owned_by and can_remove are written in snake_case so they match the
     * JSON keys without renaming.
     */
    @Serializable
    data class Model(
        val id: String,
        val `object`: String? = null,
        val created: Int? = null,
        val owned_by: String? = null,
        val aliases: List<String>? = null,
        val tags: List<String>? = null,
        val status: Status? = null,
        val architecture: Architecture? = null,
        val source: String? = null,
        val can_remove: Boolean? = null,
        val meta: Meta? = null
    ) {
        @Serializable
        data class Status(
            val value: String? = null,
            val args: List<String>? = null
        )

        @Serializable
        data class Architecture(
            val input_modalities: List<String>? = null,
            val output_modalities: List<String>? = null
        )

        @Serializable
        data class Meta(
            val n_ctx_train: Int? = null,
            val n_ctx: Int? = null,
            val n_params: Long? = null,
            val n_embd: Int? = null,
            val n_vocab: Int? = null,
            val size: Long? = null,
            val ftype: String? = null
        )

        /** Context size label and file type, joined with " · "; empty parts are skipped. */
        val contextLabel: String
            get() {
                // Uses n_ctx first and falls back to n_ctx_train; if meta is absent, both are
                // null.
                val ctx = meta?.n_ctx ?: meta?.n_ctx_train
                // Null parts are dropped here and empty strings by the filter, so ftype "Q4" with
                // no context label gives "Q4", and with both missing the result is an empty
                // string.
                return listOfNotNull(ModelCatalog.contextLabel(ctx), meta?.ftype)
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
            }
    }
}
