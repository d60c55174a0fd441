package ai.galdator.providers

import ai.galdator.providers.EndpointModelCatalog.FailureKind
import ai.galdator.providers.EndpointModelCatalog.ProbeResult
import java.net.URI
import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Builds Fireworks model lists from the control-plane listing
 * `GET /v1/accounts/fireworks/models?filter=supports_serverless=true` on the
 * configured host. Hosts are matched by [handles].
 *
 * The control plane gives `state`, `deprecationDate`, `contextLength`,
 * `kind`, `supportsTools`, `supportsImageInput`, `huggingFaceUrl`, and
 * `createTime`, so the picker can hide dead and non-chat entries up front.
 */
internal object FireworksAdapter {

    /** Catalog account / key-slot account Fireworks Cloud uses for its own endpoint. */
    const val catalogAccount: String = "fireworks"

    /** Timeout passed to the fetch for each control-plane page. */
    internal const val LIST_TIMEOUT_MS = 15_000L

    /** True when [host] is fireworks.ai or a sub-domain of it. */
    fun handles(host: String?): Boolean {
        // The dot prefix in the sub-domain check keeps hosts such as `notfireworks.ai` from
        // matching.
        val h = host?.lowercase() ?: return false
        return h == "fireworks.ai" || h.endsWith(".fireworks.ai")
    }

    /**
     * Control-plane base for the configured endpoint: the same scheme,
     * userinfo, host, and port as [from], with the path swapped for
     * `/v1/accounts/fireworks/models`. Null when [from] doesn't parse as a URI.
     */
    fun controlPlaneBase(from: String): String? {
        // Query and fragment are dropped. A URI with no explicit port carries -1, which the
        // constructor leaves out of the rebuilt string.
        val uri = runCatching { URI(from) }.getOrNull() ?: return null
        return URI(
            uri.scheme, uri.userInfo, uri.host, uri.port,
            "/v1/accounts/fireworks/models", null, null
        ).toString()
    }

    /**
     * List models that are currently selectable in chat: serverless-ready,
     * live, non-deprecated, and a chat model. Reads up to five pages. Falls
     * back to [EndpointModelCatalog.probe] when [baseUrl] has no control-plane
     * base or when a page fails.
     */
    suspend fun listModels(
        baseUrl: String,
        apiKey: String,
        fetch: suspend (String, Map<String, String>, Long) -> Pair<Int, ByteArray> =
            EndpointModelCatalog::liveFetch,
    ): ProbeResult {
        val cpBase = controlPlaneBase(baseUrl)
            ?: return EndpointModelCatalog.probe(baseUrl, apiKey = apiKey, fetch = fetch)
        val records = mutableListOf<ModelsResponse.Model>()
        var nextPageToken: String? = null
        var pageCount = 0
        while (true) {
            val page = fetchPage(cpBase, nextPageToken, apiKey, fetch)
            when (page) {
                is PageResult.Failed -> return EndpointModelCatalog.probe(baseUrl, apiKey = apiKey, fetch = fetch)
                is PageResult.Ok -> {
                    records += page.body.models
                    // An empty token is treated as the end of the listing. Otherwise it would be
                    // sent back as `pageToken=` and could repeat the first page.
                    nextPageToken = page.body.nextPageToken?.takeIf { it.isNotEmpty() }
                    pageCount++
                }
            }
            // With pageSize 200 and at most five pages, no more than 1000 records are read. When
            // the cap is hit, the rest of the listing is silently ignored.
            if (nextPageToken == null || pageCount >= 5) break
        }
        val models = buildModels(records)
        // When every record is filtered out, the result is a failure rather than a connected
        // endpoint with an empty list.
        return when (models.isEmpty()) {
            true -> ProbeResult.Failed(FailureKind.BAD_RESPONSE)
            false -> ProbeResult.Connected(models)
        }
    }

    private suspend fun fetchPage(
        cpBase: String,
        pageToken: String?,
        apiKey: String,
        fetch: suspend (String, Map<String, String>, Long) -> Pair<Int, ByteArray>,
    ): PageResult {
        // toHttpUrl throws for anything other than an http or https URL, and that case is reported
        // as a bad response rather than a transport error.
        val url = try {
            val builder = cpBase.toHttpUrl().newBuilder()
                .addQueryParameter("pageSize", "200")
                // Server-side filter; [ModelsResponse.Model.isSelectableChatModel]
                // still checks the records locally.
                .addQueryParameter("filter", "supports_serverless=true")
            pageToken?.let { builder.addQueryParameter("pageToken", it) }
            builder.build().toString()
        } catch (e: Exception) {
            return PageResult.Failed(FailureKind.BAD_RESPONSE)
        }
        // A key that is blank after trimming sends no Authorization header at all.
        val headers = apiKey.trim().takeIf { it.isNotEmpty() }
            ?.let { mapOf("Authorization" to "Bearer $it") }
            ?: emptyMap()
        val response = try {
            fetch(url, headers, LIST_TIMEOUT_MS)
        } catch (e: Exception) {
            return PageResult.Failed(EndpointModelCatalog.failureKindForTransport(e))
        }
        val (status, body) = response
        // A non-null kind from the status and body ends this page as failed before any decoding is
        // attempted.
        EndpointModelCatalog.failureKind(status, body)?.let { return PageResult.Failed(it) }
        val decoded = try {
            json.decodeFromString<ModelsResponse>(body.decodeToString())
        } catch (e: Exception) {
            return PageResult.Failed(FailureKind.BAD_RESPONSE)
        }
        return PageResult.Ok(decoded)
    }

    private sealed class PageResult {
        data class Ok(val body: ModelsResponse) : PageResult()
        data class Failed(val kind: FailureKind) : PageResult()
    }

    /**
     * Mints Fireworks model records. Drops anything not selectable in chat
     * (see [ModelsResponse.Model.isSelectableChatModel]) and duplicate ids,
     * then runs the same vendor / capability / formatting logic the static
     * catalog uses.
     */
    fun buildModels(
        from: List<ModelsResponse.Model>,
        nowMs: Long = System.currentTimeMillis(),
    ): List<KnownModel> {
        val seen = HashSet<String>()
        return sortByVendorThenRecency(from.mapNotNull { rec ->
            if (!rec.isSelectableChatModel() || !seen.add(rec.name.lowercase())) return@mapNotNull null
            // A null capability flag is treated as absent; only an explicit true adds the
            // capability.
            var caps = ModelCapabilities.NONE
            if (rec.supportsTools == true) caps += ModelCapabilities.TOOLS
            if (rec.supportsImageInput == true) caps += ModelCapabilities.VISION
            val family = ModelCatalog.familyVendor(ModelCatalog.slug(rec.name))
            val vendor = family ?: "Fireworks"
            val product = rec.displayName?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { ModelCatalog.productName(it, vendor) }
                ?: ModelCatalog.displayName(rec.name)
            KnownModel(
                id = rec.name,
                displayName = product,
                vendor = vendor,
                price = price(rec.name),
                contextWindow = ModelCatalog.contextLabel(rec.contextLength),
                openWeights = true,
                capabilities = caps.toCapabilitySet(),
                summary = rec.description?.trim()?.takeIf { it.isNotEmpty() },
                isNew = ModelCatalog.isNew(parseIso8601(rec.createTime), nowMs),
                created = parseIso8601(rec.createTime)?.let { Instant.ofEpochMilli(it) },
                huggingFaceURL = rec.huggingFaceUrl?.trim()?.takeIf { it.isNotEmpty() },
                githubURL = rec.githubUrl?.trim()?.takeIf { it.isNotEmpty() },
                modelPageURL = "https://app.fireworks.ai/models/fireworks/${ModelCatalog.displayName(rec.name)}",
                deprecationDate = KnownModel.deprecationDate(rec.deprecationDate),
            )
        }, from)
    }

    /**
     * Display price for [forID]: exact id first, then a slug match, then a
     * slug match with the date suffix dropped; empty when unknown.
     */
    fun price(forID: String): String =
        fireworksPrices[forID]
            ?: fireworksPrices.entries.firstOrNull { ModelCatalog.slug(it.key) == ModelCatalog.slug(forID) }?.value
            ?: fireworksPrices.entries.firstOrNull {
                // Map entries keep their declaration order, so when several keys share a slug, the
                // first one listed supplies the price.
                ModelCatalog.slug(it.key) == droppingDateSuffix(ModelCatalog.slug(forID))
            }?.value
            ?: ""

    /** `kimi-k3-20260424` and other dated children map to their base price card. */
    internal fun droppingDateSuffix(slug: String): String {
        val i = slug.lastIndexOf('-')
        // Only a trailing segment of 4, 6 or 8 digits counts as a date suffix. For example,
        // `kimi-k3-20260424` becomes `kimi-k3` and `deepseek-v4p1-flash-1017` becomes
        // `deepseek-v4p1-flash`, while `glm-5p3` is unchanged because its last segment is `5p3`.
        if (i < 0 || slug.substring(i + 1).length !in setOf(4, 6, 8)) return slug
        return if (slug.substring(i + 1).all(Char::isDigit)) slug.substring(0, i) else slug
    }

    /** Fireworks list prices in the app's display format, `$input/$output`, keyed by model id. */
    val fireworksPrices: Map<String, String> = mapOf(
        "accounts/fireworks/models/kimi-k3" to "\$3.00/\$15.00",
        "accounts/fireworks/models/ember-1" to "\$3.00/\$15.00",
        "accounts/fireworks/models/deepseek-v4p1-flash" to "\$0.30/\$1.20",
        "accounts/fireworks/models/deepseek-v4p1-flash-1017" to "\$0.30/\$1.20",
        "accounts/fireworks/models/muse-spark-open" to "\$1.25/\$4.25",
        "accounts/fireworks/models/glm-5p3" to "\$1.40/\$4.40",
        "accounts/fireworks/models/glm-5p3-flash" to "\$0.15/\$0.50",
        "accounts/fireworks/models/qwen3p8-max" to "\$2.00/\$6.00",
        "accounts/fireworks/models/minimax-m3" to "\$0.30/\$1.20",
        "accounts/fireworks/models/minimax-m3p1-flash" to "\$0.15/\$0.60",
        "accounts/fireworks/models/kimi-k3p1-pro" to "\$2.00/\$10.00",
    )

    /** Parses an ISO-8601 instant such as `createTime` to epoch millis; null when blank or unparseable. */
    private fun parseIso8601(s: String?): Long? = s?.takeIf { it.isNotBlank() }?.let {
        runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
    }

    /**
     * Orders vendors by their newest model's `createTime`, then by name;
     * within a vendor, newest first, then by id. Creation times come from
     * the same [records] that [buildModels] walked.
     */
    private fun sortByVendorThenRecency(
        mapped: List<KnownModel>,
        records: List<ModelsResponse.Model>,
    ): List<KnownModel> {
        // Records without a parseable createTime get Long.MIN_VALUE, which sorts them after every
        // dated model. When names repeat, the last record's time is kept.
        val idToCreated: Map<String, Long> = records.associate {
            it.name.lowercase() to (parseIso8601(it.createTime) ?: Long.MIN_VALUE)
        }
        val vendorLatest: Map<String, Long> =
            mapped.groupBy { it.vendor }.mapValues { (_, rows) ->
                rows.maxOf { createdTime(idToCreated, it) }
            }
        return mapped.sortedWith { a, b ->
            val av = vendorLatest[a.vendor] ?: Long.MIN_VALUE
            val bv = vendorLatest[b.vendor] ?: Long.MIN_VALUE
            when {
                // The vendor with the newest model comes first. Vendors whose newest times tie are
                // then ordered by name, so the result is deterministic.
                av != bv -> bv.compareTo(av)
                a.vendor != b.vendor -> a.vendor.compareTo(b.vendor)
                createdTime(idToCreated, a) != createdTime(idToCreated, b) ->
                    (createdTime(idToCreated, b)).compareTo(createdTime(idToCreated, a))
                else -> a.id.compareTo(b.id)
            }
        }
    }

    private fun createdTime(idToCreated: Map<String, Long>, m: KnownModel): Long =
        idToCreated[m.id.lowercase()] ?: Long.MIN_VALUE

    /** Minimal control-plane listing shape; only the fields we read are named. */
    @Serializable
    internal data class ModelsResponse(
        val models: List<Model> = emptyList(),
        val nextPageToken: String? = null,
        val totalSize: Int? = null,
    ) {
        @Serializable
        internal data class Model(
            val name: String,
            val displayName: String? = null,
            val description: String? = null,
            val createTime: String? = null,
            /** `CHAT`, `EMBEDDING_MODEL`, `*_ADDON`, etc. */
            val kind: String? = null,
            /** `READY` when servable. */
            val state: String? = null,
            /** Set when the model is deprecated; we drop deprecated entries. */
            @SerialName("deprecationDate") val deprecationDateRaw: JsonElement? = null,
            val contextLength: Int? = null,
            val supportsServerless: Boolean? = null,
            val supportsTools: Boolean? = null,
            val supportsImageInput: Boolean? = null,
            val huggingFaceUrl: String? = null,
            val githubUrl: String? = null,
            val baseModelDetails: BaseModelDetails? = null,
        ) {
            /** Caller-facing string form of the deprecation date; null when
             *  the model is currently serveable. */
            val deprecationDate: String?
                get() = when (val r = deprecationDateRaw) {
                    // An explicit JSON null counts as not deprecated. Any other value, including
                    // an object missing year, month or day, yields a non-null string and so counts
                    // as deprecated.
                    null, JsonNull -> null
                    is JsonPrimitive -> r.contentOrNull
                    is JsonObject -> {
                        // `{"year":..,"month":..,"day":..}` is formatted as an ISO date.
                        val y = (r["year"] as? JsonPrimitive)?.intOrNull
                        val m = (r["month"] as? JsonPrimitive)?.intOrNull
                        val d = (r["day"] as? JsonPrimitive)?.intOrNull
                        // Fields are zero-padded to four, two and two digits to match the ISO date
                        // form.
                        if (y != null && m != null && d != null) {
                            "%04d-%02d-%02d".format(y, m, d)
                        } else r.toString()
                    }
                    else -> r.toString()
                }

            /** Models usable in a chat session: serverless, not deprecated,
             *  ready, and neither a non-chat kind nor a non-chat name. */
            fun isSelectableChatModel(): Boolean {
                // The flag must be exactly true; a missing flag drops the record. A missing state
                // or kind, however, is accepted.
                if (supportsServerless != true) return false
                if (deprecationDate != null) return false
                val s = state
                if (s != null && s != "READY") return false
                val k = kind
                // Any kind ending in `_ADDON` is excluded, including ones not listed in
                // nonChatKinds.
                if (k != null && (k in nonChatKinds || k.endsWith("_ADDON"))) return false
                return !ModelCatalog.isNonChat(name)
            }

            private val nonChatKinds: Set<String> = setOf(
                "EMBEDDING_MODEL",
                "FLUMINA_BASE_MODEL",
                "FLUMINA_ADDON",
                "DRAFT_ADDON",
                "HF_PEFT_ADDON",
                "HF_TEFT_ADDON",
            )

            @Serializable
            internal data class BaseModelDetails(
                val parameterCount: String? = null,
            )
        }
    }

    /**
     * Unknown keys are ignored, so added control-plane fields don't break decoding of the listing.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
