/*
 * Builds an xAI model list for the catalog by querying two endpoints at once and merging the
 * results. listModels starts both requests through fetch. fetch hands the supplied transport to
 * EndpointModelCatalog.fetchList and turns its outcome into a Result, with any failure carried as
 * a ProbeFailure. assemble chooses which source supplies the entries, collects context lengths by
 * lowercased id, and passes Entry values to buildModels, which maps each one to a KnownModel. The
 * wire classes mirror the two JSON shapes, and Entry is the common form both shapes are reduced
 * to.
 */
package ai.galdator.providers

import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Catalog adapter for xAI. Reads the language-models list and the plain
 * models list, prefers the former's entries and takes context lengths from
 * the latter; when the language-models list fails, the plain list is used
 * instead. Prices arrive as integers where 10,000 equals $1 per million
 * tokens and are converted to per-million dollar values.
 */
object XAIAdapter {

    /**
     * Matches the host exactly or as a subdomain, ignoring case: "api.x.ai" and "X.AI" match,
     * while "notx.ai" does not because the suffix needs the leading dot; null never matches.
     */
    fun handles(host: String?): Boolean {
        if (host == null) return false
        val lc = host.lowercase()
        return lc == "x.ai" || lc.endsWith(".x.ai")
    }

    /** Per-million dollar price from the raw integer (10,000 = $1/M). */
    fun perMillion(raw: Int?): Double? = raw?.toDouble()?.div(10_000.0)

    /** Display name derived from the id, dropping four-digit date parts. */
    fun displayName(forID: String): String =
        forID.split('-')
            .filter { !(it.length == 4 && it.all(Char::isDigit)) }
            .joinToString(" ") { part ->
                when (part.lowercase()) {
                    "grok" -> "Grok"
                    else -> part.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                }
            }

    /**
     * Both requests start concurrently inside coroutineScope, and both are awaited before assemble
     * runs, so the call finishes only when the slower one does; each fetch reports failure as a
     * Result value.
     */
    suspend fun listModels(
        baseUrl: String,
        apiKey: String,
        fetchR: suspend (url: String, headers: Map<String, String>, timeoutMs: Long) -> Pair<Int, ByteArray>,
    ): EndpointModelCatalog.ProbeResult = coroutineScope {
        val rich = async {
            fetch(
                LanguageModelsResponse.serializer(),
                baseUrl.trimEnd('/') + "/v1/language-models",
                apiKey, fetchR,
            )
        }
        val fallback = async {
            fetch(
                ModelsResponse.serializer(),
                baseUrl.trimEnd('/') + "/v1/models",
                apiKey, fetchR,
            )
        }
        assemble(rich.await(), fallback.await())
    }

    /** Join the two endpoints: prefer language-model entries, fall back to the plain list; contexts come from the plain list. */
    fun assemble(
        language: Result<LanguageModelsResponse>,
        models: Result<ModelsResponse>,
        nowMs: Long = System.currentTimeMillis(),
    ): EndpointModelCatalog.ProbeResult {
        // Context lengths come from the plain list even when the language list supplies the
        // entries; keys are lowercased, and models without a context_length are left out.
        val contextByID: Map<String, Int> = models.getOrNull()?.data.orEmpty()
            .mapNotNull { m -> m.context_length?.let { m.id.lowercase() to it } }
            .toMap()

        // Language-model entries are used whenever that request succeeded, even if the list is
        // empty; the plain list is used only when it failed.
        val entries: List<Entry> = when {
            language.isSuccess -> language.getOrThrow().models
                .filter { it.isTextModel }
                .map { Entry.fromLanguage(it) }
            models.isSuccess -> models.getOrThrow().data
                .filter { it.isTextModel }
                .map { Entry.fromModel(it) }
            else -> {
                val err = language.exceptionOrNull()
                // This branch is reached only when the language request failed, and only that
                // failure is inspected: a ProbeFailure supplies its kind, and any other exception
                // reports OFFLINE.
                val kind = (err as? ProbeFailure)?.kind ?: EndpointModelCatalog.FailureKind.OFFLINE
                return EndpointModelCatalog.ProbeResult.Failed(kind)
            }
        }

        val built = buildModels(entries, contextByID, nowMs)
        // An empty result, for example when every entry was filtered out, is reported as
        // BAD_RESPONSE rather than as an empty connected catalog.
        return if (built.isEmpty()) EndpointModelCatalog.ProbeResult.Failed(
            EndpointModelCatalog.FailureKind.BAD_RESPONSE,
        ) else EndpointModelCatalog.ProbeResult.Connected(built)
    }

    /**
     * Sorting by created in descending order puts entries with created 0 last, and the stable sort
     * keeps their incoming order among themselves.
     */
    fun buildModels(
        entries: List<Entry>,
        contexts: Map<String, Int>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<KnownModel> = entries
        .sortedByDescending { it.created }
        .map { entry ->
            val ctxLabel = ModelCatalog.contextLabel(contexts[entry.id.lowercase()])
            val caps = entry.capabilities.toCapabilitySet()
            // created is in epoch seconds, and zero yields no release date; isNew receives
            // milliseconds, so created 1,700,000,000 becomes 1,700,000,000,000.
            val release = if (entry.created > 0) Instant.ofEpochSecond(entry.created.toLong()) else null
            KnownModel(
                id = entry.id,
                displayName = displayName(entry.id),
                vendor = ModelCatalog.vendorLabel(entry.id),
                price = ModelCatalog.priceLabel(entry.inputPerMillion, entry.outputPerMillion),
                contextWindow = ctxLabel,
                isNew = ModelCatalog.isNew(if (entry.created > 0) entry.created.toLong() * 1000L else null, nowMs),
                created = release,
                isFree = false,
                capabilities = caps,
                modelPageURL = "https://docs.x.ai/developers/models/${entry.id}",
            )
        }

    // MARK: Wire models

    @Serializable
    data class LanguageModelsResponse(val models: List<Model> = emptyList()) {
        @Serializable
        data class Model(
            val id: String,
            val created: Int? = null,
            val input_modalities: List<String>? = null,
            val aliases: List<String>? = null,
            val prompt_text_token_price: Int? = null,
            val completion_text_token_price: Int? = null,
        ) {
            /**
             * Ids starting with grok-imagine, in any case, are excluded; prices are not required
             * for this list.
             */
            val isTextModel: Boolean get() = !id.lowercase().startsWith("grok-imagine")
        }
    }

    @Serializable
    data class ModelsResponse(val data: List<Model> = emptyList()) {
        @Serializable
        data class Model(
            val id: String,
            val created: Int? = null,
            val context_length: Int? = null,
            val prompt_text_token_price: Int? = null,
            val completion_text_token_price: Int? = null,
        ) {
            /**
             * Plain-list entries must also carry both prices, so unpriced ids are dropped when
             * this list supplies the entries.
             */
            val isTextModel: Boolean
                get() = !id.lowercase().startsWith("grok-imagine") &&
                    prompt_text_token_price != null &&
                    completion_text_token_price != null
        }
    }

    /**
     * Common form for both wire models; created 0 stands for a missing timestamp, and prices are
     * already in per-million dollars, so a raw 25,000 becomes 2.5.
     */
    data class Entry(
        val id: String,
        val created: Int,
        val inputPerMillion: Double?,
        val outputPerMillion: Double?,
        val capabilities: ModelCapabilities,
    ) {
        companion object {
            fun fromLanguage(m: LanguageModelsResponse.Model): Entry {
                val tools = ModelCapabilities.TOOLS
                // Every language model gets TOOLS; VISION is added only when input_modalities
                // contains exactly "image".
                val caps = if (m.input_modalities?.contains("image") == true) tools + ModelCapabilities.VISION else tools
                return Entry(
                    id = m.id,
                    created = m.created ?: 0,
                    inputPerMillion = perMillion(m.prompt_text_token_price),
                    outputPerMillion = perMillion(m.completion_text_token_price),
                    capabilities = caps,
                )
            }
            /**
             * The plain list carries no modality data, so these entries get TOOLS only.
             */
            fun fromModel(m: ModelsResponse.Model): Entry = Entry(
                id = m.id,
                created = m.created ?: 0,
                inputPerMillion = perMillion(m.prompt_text_token_price),
                outputPerMillion = perMillion(m.completion_text_token_price),
                capabilities = ModelCapabilities.TOOLS,
            )
        }
    }

    internal suspend fun <T> fetch(
        strategy: DeserializationStrategy<T>,
        url: String,
        apiKey: String,
        fetchR: suspend (String, Map<String, String>, Long) -> Pair<Int, ByteArray>,
    ): Result<T> {
        val r: suspend (String, Map<String, String>, Long) -> Pair<Int, ByteArray> =
            { u, headers, timeoutMs -> fetchR(u, headers, timeoutMs) }
        // fetchList receives the URL, key, transport and a decoder built on the lenient json
        // below; a Failure's kind is kept inside ProbeFailure so assemble can report it.
        return when (val fetched = EndpointModelCatalog.fetchList(
            url,
            apiKey,
            fetch = r,
            decode = { body -> json.decodeFromString(strategy, body) },
        )) {
            is EndpointModelCatalog.Fetched.Success -> Result.success(fetched.value)
            is EndpointModelCatalog.Fetched.Failure -> Result.failure(ProbeFailure(fetched.kind))
        }
    }

    class ProbeFailure(val kind: EndpointModelCatalog.FailureKind) : Exception()

    private const val CALL_TIMEOUT_MS: Long = 12_000L

    /**
     * Unknown JSON keys are skipped, so extra API fields don't break decoding; absent optional
     * fields take their defaults, while a missing id still fails.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val defaultClient: OkHttpClient by lazy { GaldatorHttp.client() }
}
