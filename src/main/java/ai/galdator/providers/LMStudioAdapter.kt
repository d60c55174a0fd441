package ai.galdator.providers

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Client for LM Studio's REST API, `GET /api/v0/models`.
 *
 * Unlike the flat `/v1/models` list, this endpoint reports which models are loaded, plus
 * quantization, context length and capabilities. Every call is best-effort: a failed or
 * timed-out request yields null, an empty set or a Failed probe result instead of throwing.
 */
object LMStudioAdapter {

    private val defaultClient: OkHttpClient by lazy { GaldatorHttp.client() }

    /**
     * True when [baseUrl] answers LM Studio's `/api/v0/models` with a parseable model list.
     * A single, short-timeout probe.
     */
    suspend fun isLMStudio(
        baseUrl: String,
        client: OkHttpClient = defaultClient,
    ): Boolean = fetchModels(baseUrl, timeoutSec = 5, client = client) != null

    /**
     * LM Studio-enriched model list for [baseUrl]: Connected with the chat models, Failed with
     * OFFLINE when the endpoint couldn't be fetched or parsed, or BAD_RESPONSE when it listed
     * no chat models.
     */
    suspend fun listModels(
        baseUrl: String,
        client: OkHttpClient = defaultClient,
    ): EndpointModelCatalog.ProbeResult {
        val response = fetchModels(baseUrl, timeoutSec = 12, client = client)
            ?: return EndpointModelCatalog.ProbeResult.Failed(EndpointModelCatalog.FailureKind.OFFLINE)
        // A server listing only embedding or non-chat models ends up as BAD_RESPONSE.
        val models = buildModels(response.data)
        return if (models.isEmpty()) {
            EndpointModelCatalog.ProbeResult.Failed(EndpointModelCatalog.FailureKind.BAD_RESPONSE)
        } else {
            EndpointModelCatalog.ProbeResult.Connected(models)
        }
    }

    /**
     * IDs of the models currently resident in memory, or an empty set if this isn't LM Studio /
     * the server can't be reached.
     */
    suspend fun loadedModels(
        baseUrl: String,
        client: OkHttpClient = defaultClient,
    ): Set<String> =
        fetchModels(baseUrl, timeoutSec = 6, client = client)
            ?.data
            ?.filter { it.isLoaded }
            ?.map { it.id }
            ?.toSet()
            .orEmpty()

    /**
     * Maps the chat models of an `/api/v0/models` payload to [KnownModel]s. The vendor comes from
     * the model family when known, otherwise from the capitalized publisher, otherwise empty.
     */
    fun buildModels(from: List<ModelsResponse.Model>): List<KnownModel> =
        from.mapNotNull { model ->
            if (!model.isChatModel) return@mapNotNull null
            // A publisher of "foo" becomes "Foo". Only the first character changes.
            val vendor = ModelCatalog.familyVendor(model.id)
                ?: model.publisher?.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                ?: ""
            KnownModel(
                model.id,
                model.displayName,
                vendor,
                "",
                model.contextLabel,
                capabilities = model.modelCapabilities.toCapabilitySet(),
            )
        }

    /**
     * One best-effort fetch of LM Studio's `/api/v0/models`, or null on any failure (connection
     * refused, timeout, non-2xx, unparseable JSON).
     */
    private suspend fun fetchModels(
        baseUrl: String,
        timeoutSec: Long,
        client: OkHttpClient,
    ): ModelsResponse? = withContext(Dispatchers.IO) {
        val url = "${EndpointModelCatalog.rootUrl(baseUrl)}/api/v0/models"
        val request = Request.Builder().url(url).get().build()
        // newBuilder() shares the base client's connection pool and dispatcher. callTimeout bounds
        // the whole call, including reading the body, so each caller gets its own ceiling: 5 s for
        // the probe, 6 s for loaded models and 12 s for the full list.
        val timedClient = client.newBuilder().callTimeout(timeoutSec, TimeUnit.SECONDS).build()
        // runCatching turns I/O errors from execute() and reading the body into null instead of
        // throwing.
        val body = runCatching {
            timedClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                resp.body.string()
            }
        }.getOrNull() ?: return@withContext null
        // Any JSON object decodes, even one with no data key, because data defaults to empty.
        // listModels then reports that as BAD_RESPONSE, not OFFLINE.
        runCatching { json.decodeFromString(ModelsResponse.serializer(), body) }.getOrNull()
    }

    @Serializable
    data class ModelsResponse(
        val `object`: String? = null,
        val data: List<Model> = emptyList(),
    ) {
        @Serializable
        data class Model(
            val id: String,
            val `object`: String? = null,
            val type: String? = null,          // e.g. "vlm" or "embeddings"
            val publisher: String? = null,
            val arch: String? = null,
            val quantization: String? = null,
            val state: String? = null,         // "loaded" when resident in memory
            val max_context_length: Int? = null,
            val capabilities: List<String>? = null,
        ) {
            val isLoaded: Boolean get() = state == "loaded"
            /**
             * A null type counts as chat. The type check ignores case.
             */
            val isChatModel: Boolean get() = type?.lowercase() != "embeddings" && !ModelCatalog.isNonChat(id)
            /**
             * For example, "foo@q4" gives "foo". An id without '@' is kept whole.
             */
            val displayName: String get() = id.substringBefore('@')
            /**
             * A label of "X" with quantization "Q4" gives "X · Q4". An empty label or a null
             * quantization is dropped, and if both are missing the result is "".
             */
            val contextLabel: String get() =
                listOfNotNull(ModelCatalog.localContextLabel(max_context_length).takeIf { it.isNotEmpty() }, quantization)
                    .joinToString(" · ")
            val modelCapabilities: ModelCapabilities get() {
                var caps = ModelCapabilities.NONE
                // Matching is case-insensitive, so "TOOL_USE" also grants TOOLS.
                if (capabilities?.any { it.lowercase() == "tool_use" } == true) caps = caps + ModelCapabilities.TOOLS
                if (type?.lowercase() == "vlm") caps = caps + ModelCapabilities.VISION
                return caps
            }
        }
    }

    /**
     * Unknown keys are ignored, so extra fields in a server reply don't fail decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true }
}
