/*
 * Turns OpenRouter's catalog replies into the app's model and offer entries. listModels builds the
 * `/models` URL and hands fetching and decoding to EndpointModelCatalog.fetchList, then
 * buildModels filters, sorts, deduplicates and maps each entry to a KnownModel, with capabilities
 * supplying its chips. listOffers fetches one model's endpoints the same way and maps each to a
 * ModelOffer, turning a failed fetch into an IOException. Both decode with one lenient Json
 * instance, and every price passes through perMillion before ModelCatalog labels it.
 */
package ai.galdator.providers

import java.io.IOException
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Catalog adapter for OpenRouter: one key for many vendors' models. `GET /models` lists every
 * model with its per-token prices, context window, modalities and supported parameters;
 * `GET /models/{id}/endpoints` lists the providers that serve one model (its offers).
 */
object OpenRouterAdapter {

    /**
     * Matches the host itself or any subdomain, ignoring case, so "API.OpenRouter.ai" is handled;
     * a null host never is.
     */
    fun handles(host: String?): Boolean {
        val h = host?.lowercase() ?: return false
        // The leading dot keeps a host such as "notopenrouter.ai" from matching.
        return h == "openrouter.ai" || h.endsWith(".openrouter.ai")
    }

    /**
     * ignoreUnknownKeys lets the classes below name only the fields they read; any other key in a
     * reply is skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Prices arrive as dollars per token in strings; a negative price (a router) is unknown. */
    @Serializable
    data class Pricing(
        val prompt: String? = null,
        val completion: String? = null,
    ) {
        /**
         * Both rates go through perMillion, so a prompt price of "0.000003" reads as 3.0, and "-1"
         * or a non-number reads as null.
         */
        val inputPerMillion: Double? get() = perMillion(prompt)
        val outputPerMillion: Double? get() = perMillion(completion)

        /** Free only when both rates are known and zero. */
        val isFree: Boolean get() = inputPerMillion == 0.0 && outputPerMillion == 0.0
    }

    /**
     * A missing, non-numeric or negative string gives null; "0.0000025" gives 2.5, and "0" gives
     * 0.0, which counts toward isFree.
     */
    private fun perMillion(perToken: String?): Double? =
        perToken?.toDoubleOrNull()?.takeIf { it >= 0 }?.let { it * 1_000_000 }

    /** Decoded `/models` body. */
    @Serializable
    data class ModelsResponse(val data: List<Model> = emptyList()) {
        /**
         * Only id lacks a default, so one listed model without an id fails the decode of the whole
         * body.
         */
        @Serializable
        data class Model(
            val id: String,
            val name: String? = null,
            /** Unix seconds. */
            val created: Long? = null,
            val description: String? = null,
            @SerialName("context_length") val contextLength: Int? = null,
            val architecture: Architecture? = null,
            val pricing: Pricing? = null,
            @SerialName("top_provider") val topProvider: TopProvider? = null,
            @SerialName("supported_parameters") val supportedParameters: List<String>? = null,
            @SerialName("hugging_face_id") val huggingFaceId: String? = null,
        )

        @Serializable
        data class Architecture(
            @SerialName("input_modalities") val inputModalities: List<String>? = null,
            @SerialName("output_modalities") val outputModalities: List<String>? = null,
        )

        @Serializable
        data class TopProvider(
            @SerialName("max_completion_tokens") val maxCompletionTokens: Int? = null,
        )
    }

    /** Decoded `/models/{id}/endpoints` body. */
    @Serializable
    data class EndpointsResponse(val data: Data) {
        @Serializable
        data class Data(val endpoints: List<Endpoint> = emptyList())

        /**
         * providerName has no default, so one endpoint without it fails the decode of the whole
         * reply.
         */
        @Serializable
        data class Endpoint(
            @SerialName("provider_name") val providerName: String,
            val tag: String? = null,
            val pricing: Pricing? = null,
            @SerialName("context_length") val contextLength: Int? = null,
            @SerialName("max_completion_tokens") val maxCompletionTokens: Int? = null,
            val quantization: String? = null,
            @SerialName("uptime_last_30m") val uptimeLast30m: Double? = null,
            @SerialName("latency_last_30m") val latencyLast30m: Percentiles? = null,
            @SerialName("throughput_last_30m") val throughputLast30m: Percentiles? = null,
            @SerialName("supports_implicit_caching") val supportsImplicitCaching: Boolean? = null,
        )

        @Serializable
        data class Percentiles(val p50: Double? = null)
    }

    suspend fun listModels(
        baseUrl: String,
        apiKey: String,
        fetch: BlockingHTTP,
    ): EndpointModelCatalog.ProbeResult {
        // Trimming keeps a base URL ending in "/" from producing a doubled slash before "models".
        val url = "${baseUrl.trimEnd('/')}/models"
        return when (val result = EndpointModelCatalog.fetchList(
            url, apiKey = apiKey, fetch = fetch,
            decode = { body -> json.decodeFromString(ModelsResponse.serializer(), body) },
        )) {
            is EndpointModelCatalog.Fetched.Failure ->
                EndpointModelCatalog.ProbeResult.Failed(result.kind)
            is EndpointModelCatalog.Fetched.Success -> {
                val models = buildModels(result.value.data)
                // Nothing chattable in the list counts as a bad response, as for the other
                // catalogs.
                if (models.isEmpty()) EndpointModelCatalog.ProbeResult.Failed(
                    EndpointModelCatalog.FailureKind.BAD_RESPONSE)
                else EndpointModelCatalog.ProbeResult.Connected(models)
            }
        }
    }

    /** Chat models only, newest first, deduplicated case-insensitively by id. */
    fun buildModels(from: List<ModelsResponse.Model>, now: Instant = Instant.now()): List<KnownModel> {
        val seen = HashSet<String>()
        // Sorting runs before deduplication, so among ids that differ only in case, the copy the
        // comparator puts first is kept. An id is recorded in seen before the text-output check,
        // so if that first copy is then dropped, its later duplicates are dropped as well.
        return from.sortedWith(CreatedDescendingComparator()).mapNotNull { m ->
            if (ModelCatalog.isNonChat(m.id) || !seen.add(m.id.lowercase())) return@mapNotNull null
            // A model that does not answer in text is no chat model; unknown outputs pass.
            val outputs = m.architecture?.outputModalities
            // A missing output list passes, but an empty list holds no "text" and is dropped.
            if (outputs != null && "text" !in outputs) return@mapNotNull null
            // A missing, zero or negative timestamp becomes null rather than the epoch, so isNew
            // is given no date.
            val created = m.created?.takeIf { it > 0 }?.let { Instant.ofEpochSecond(it) }
            val hf = m.huggingFaceId?.trim()?.takeIf { it.isNotEmpty() }
            // For display names, "Acme: Chat Pro" becomes "Chat Pro". A name without ": " is kept
            // whole, because substringAfter returns the whole string when the delimiter is
            // missing, and a blank or missing name falls back to ModelCatalog.displayName of the
            // id.
            KnownModel(
                id = m.id,
                // Names read "Vendor: Product"; the vendor has its own column.
                displayName = m.name?.substringAfter(": ")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: ModelCatalog.displayName(m.id),
                vendor = ModelCatalog.vendorLabel(m.id),
                price = ModelCatalog.priceLabel(m.pricing?.inputPerMillion, m.pricing?.outputPerMillion),
                contextWindow = ModelCatalog.contextLabel(m.contextLength),
                isNew = ModelCatalog.isNew(created, now),
                created = created,
                isFree = m.pricing?.isFree == true,
                // Only open-weight models carry a Hugging Face repo.
                openWeights = hf != null,
                capabilities = capabilities(m),
                summary = m.description?.trim()?.takeIf { it.isNotEmpty() },
                samplingParameters = m.supportedParameters.orEmpty(),
                maxOutputTokens = m.topProvider?.maxCompletionTokens,
                inputModalities = m.architecture?.inputModalities.orEmpty(),
                huggingFaceURL = hf?.let { "https://huggingface.co/$it" },
                modelPageURL = "https://openrouter.ai/${m.id}",
            )
        }
    }

    /** Supported parameters and input modalities → capability chips. */
    fun capabilities(m: ModelsResponse.Model): Set<ModelCapability> {
        // Each chip needs one exact string. For example, parameters ["tools", "temperature"] with
        // inputs ["text", "image"] give TOOLS and VISION, and a model with neither list gets an
        // empty set.
        val caps = mutableSetOf<ModelCapability>()
        val parameters = m.supportedParameters.orEmpty()
        if ("tools" in parameters) caps += ModelCapability.TOOLS
        if ("reasoning" in parameters) caps += ModelCapability.THINKING
        val inputs = m.architecture?.inputModalities.orEmpty()
        if ("image" in inputs) caps += ModelCapability.VISION
        if ("audio" in inputs) caps += ModelCapability.AUDIO
        if ("file" in inputs) caps += ModelCapability.UPLOADS
        return caps
    }

    /**
     * The providers serving [modelID], in OpenRouter's order. A failed fetch throws an
     * [IOException] carrying the user-facing reason.
     */
    suspend fun listOffers(
        modelID: String,
        baseUrl: String,
        apiKey: String,
        authHeaderName: String?,
        fetch: BlockingHTTP,
    ): List<ModelOffer> {
        // The id is inserted as is, slash included: "vendor/model" gives
        // ".../models/vendor/model/endpoints", without URL-encoding.
        val url = "${baseUrl.trimEnd('/')}/models/$modelID/endpoints"
        // The header name is passed through to fetchList, whereas listModels leaves it at
        // fetchList's default.
        val result = EndpointModelCatalog.fetchList(url, apiKey, authHeaderName, fetch) { body ->
            json.decodeFromString(EndpointsResponse.serializer(), body)
        }
        // A failure becomes an IOException carrying EndpointProbe's message for its kind. An empty
        // endpoint list is not an error here, unlike an empty model list in listModels, and comes
        // back as an empty result.
        val endpoints = when (result) {
            is EndpointModelCatalog.Fetched.Failure -> throw IOException(EndpointProbe.failureMessage(result.kind))
            is EndpointModelCatalog.Fetched.Success -> result.value.data.endpoints
        }
        // A missing tag falls back to the lowercased provider name, and a blank or "unknown"
        // quantization becomes null. A missing caching flag counts as false.
        return endpoints.map { e ->
            ModelOffer(
                providerName = e.providerName,
                tag = e.tag ?: e.providerName.lowercase(),
                price = ModelCatalog.priceLabel(e.pricing?.inputPerMillion, e.pricing?.outputPerMillion),
                isFree = e.pricing?.isFree == true,
                contextTokens = e.contextLength,
                maxOutputTokens = e.maxCompletionTokens,
                quantization = e.quantization?.takeIf { it.isNotBlank() && it != "unknown" },
                uptimePercent = e.uptimeLast30m,
                latencyMilliseconds = e.latencyLast30m?.p50,
                throughputTokensPerSecond = e.throughputLast30m?.p50,
                supportsImplicitCaching = e.supportsImplicitCaching == true,
            )
        }
    }
}
