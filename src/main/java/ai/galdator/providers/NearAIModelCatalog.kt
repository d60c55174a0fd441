package ai.galdator.providers

import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json

/**
 * The NEAR AI live model catalog: fetch, decode and build the provider's
 * `/v1/models` list, and own the provider-specific confidentiality-tier signal.
 * Network access is injected through the fetch/directBase closures.
 */
object NearAIModelCatalog {

    /**
     * Provider-specific confidentiality for NEAR AI. TEE_OWN and TEE_THIRD_PARTY
     * are both attestable; the split only sets the per-model label.
     */
    enum class Confidentiality(val label: String) {
        /** Served on NEAR's own TEE fleet. */
        TEE_OWN("end-to-end encrypted"),

        /** Attested, but served on third-party hardware. */
        TEE_THIRD_PARTY("attested on third-party hardware"),

        /** Routed to a non-attested backend. */
        PROXIED("proxied"),

        /**
         * Not yet confirmed either way. It is never attestable, so
         * [isAttestable] is false for it.
         */
        UNKNOWN("not yet confirmed");

        fun isAttestable(): Boolean =
            this == TEE_OWN || this == TEE_THIRD_PARTY

        companion object {
            /**
             * Drives rank() in ordered(). UNKNOWN sorts ahead of PROXIED. All four tiers are
             * listed, so indexOf never returns -1.
             */
            val displayOrder: List<Confidentiality> = listOf(TEE_OWN, TEE_THIRD_PARTY, UNKNOWN, PROXIED)
        }
    }

    /**
     * Tiers learned at runtime, keyed by **lowercased model id**, overriding the
     * static ladder. Guarded by [tierLock].
     */
    private val tierCache = HashMap<String, Confidentiality>()
    private val tierLock = Any()
    private val tierListeners = CopyOnWriteArrayList<() -> Unit>()
    @Volatile private var tierListSeenFlag = false

    /**
     * When non-null, pins [tierListSeen] without touching [tierListSeenFlag];
     * null (the default) makes [tierListSeen] read [tierListSeenFlag].
     */
    @Volatile var tierListSeenOverride: Boolean? = null

    /**
     * A non-null override wins even when false, so it can hide a seen tier list.
     */
    val tierListSeen: Boolean get() = tierListSeenOverride ?: tierListSeenFlag

    /** Record a live-observed tier per id. Fires [onTiersRecorded] when non-empty. */
    fun recordTiers(tiers: Map<String, Confidentiality>) {
        // An empty map leaves the tier-list flag false and fires no listener. A reply where no
        // entry carries owned_by therefore keeps static TEE_OWN models demoted.
        if (tiers.isEmpty()) return
        // Set before the cache is written, so a concurrent reader can briefly see the flag with
        // the new entries not yet stored.
        tierListSeenFlag = true
        synchronized(tierLock) {
            for ((key, value) in tiers) tierCache[key.lowercase()] = value
        }
        // Listeners run on the caller's thread, outside tierLock. They iterate a snapshot, so a
        // listener added during this loop only runs on a later call.
        for (listener in tierListeners) listener()
    }

    fun onTiersRecorded(listener: () -> Unit) {
        // Listeners are never removed and are held for the object's lifetime.
        tierListeners.add(listener)
    }

    /** Only the cached entries for the given ids, keyed lowercased. */
    fun knownTiers(forIDs: List<String>): Map<String, Confidentiality> = synchronized(tierLock) {
        // Ids differing only in case collapse to one key. Ids with no cached tier are omitted, not
        // mapped to a default.
        buildMap { for (id in forIDs) tierCache[id.lowercase()]?.let { put(id.lowercase(), it) } }
    }

    /** Clear the tier cache. */
    fun resetTierCache() { synchronized(tierLock) { tierCache.clear() } }

    /**
     * The effective, provider-specific confidentiality for `id`. A static PROXIED
     * classification always wins. Otherwise a recorded live tier is used when
     * present, else the ladder — but a static TEE_OWN is demoted to UNKNOWN until
     * a tier list has been seen.
     */
    fun confidentiality(id: String): Confidentiality {
        val static = classify(id)
        // A model classified PROXIED is never overridden by any cached or provisional signal.
        if (static == Confidentiality.PROXIED) return Confidentiality.PROXIED
        // A cached live tier beats the ladder, but never a static PROXIED, which has already
        // returned. For example, an id the ladder calls UNKNOWN but whose cache entry is
        // TEE_THIRD_PARTY reads as TEE_THIRD_PARTY.
        synchronized(tierLock) { tierCache[id.lowercase()] }?.let { return it }
        // A static TEE_OWN stays UNKNOWN until some refresh has recorded a non-empty tier list (or
        // the override pins it). Once the flag is set it never goes back, because resetTierCache
        // clears only the map.
        return if (static == Confidentiality.TEE_OWN && !tierListSeen) Confidentiality.UNKNOWN else static
    }

    fun isAttestable(id: String): Boolean = confidentiality(id).isAttestable()

    /**
     * The tier a /v1/models `owned_by` field names, or null for a missing or
     * empty `owned_by`. `nearai`/`near`/`near.ai` → `TEE_OWN`; a tag containing
     * `chutes`, `3p` or `attested` → `TEE_THIRD_PARTY`; any other tag → `PROXIED`.
     */
    fun tierFromOwnedBy(ownedBy: String?): Confidentiality? {
        val tag = ownedBy?.lowercase()
        // Lowercasing runs first, so a null owned_by stays null here and yields no tier.
        if (tag.isNullOrEmpty()) return null
        // Exact tags only. A tag like "nearai-x" falls through to the substring checks, and if
        // none match, to PROXIED.
        if (tag == "nearai" || tag == "near" || tag == "near.ai") return Confidentiality.TEE_OWN
        // Substring matches, so any tag containing "chutes", "3p" or "attested" anywhere counts as
        // third-party.
        if (tag.contains("chutes") || tag.contains("3p") || tag.contains("attested")) return Confidentiality.TEE_THIRD_PARTY
        return Confidentiality.PROXIED
    }

    /** Static id → confidentiality ladder. */
    fun classify(id: String): Confidentiality {
        val lower = id.lowercase()
        // NEAR AI-attested third-party allowlist. Checked first so an entry
        // always overrides the id heuristics below.
        if (KnownModel.nearAIAttestedThirdPartyIDs.any { it.lowercase() == lower }) {
            return Confidentiality.TEE_THIRD_PARTY
        }
        // Checked before the OpenAI rules. Otherwise "openai/gpt-oss-120b" would hit "openai/" or
        // "gpt-" and come out PROXIED instead of TEE_OWN.
        if (lower.contains("gpt-oss") || lower.contains("gemma")) return Confidentiality.TEE_OWN
        // Known proxied vendor ids.
        if (lower.contains("claude") || lower.contains("anthropic")) return Confidentiality.PROXIED
        if (lower.contains("gemini")) return Confidentiality.PROXIED
        // OpenAI ids, namespaced or bare.
        if (lower.contains("openai/") || lower.contains("gpt-") || lower.startsWith("gpt")) return Confidentiality.PROXIED
        // Any id starting with "o3" or "o4" is proxied, whatever follows the prefix.
        if (lower.startsWith("o3") || lower.startsWith("o4")) return Confidentiality.PROXIED
        if (lower.contains("/o3") || lower.contains("/o4")) return Confidentiality.PROXIED
        // Any `-max` / `.max` variant is PROXIED.
        if (lower.contains("-max") || lower.contains(".max")) return Confidentiality.PROXIED
        // Only the exact "deepseek/" prefix is proxied. "deepseek-ai/" does not match it and falls
        // through to OWN_FLEET_NAMESPACES as TEE_OWN.
        if (lower.startsWith("x-ai/") || lower.startsWith("deepseek/") || lower.startsWith("typesafe/")) {
            return Confidentiality.PROXIED
        }
        // NEAR-hosted open-weight namespaces.
        if (OWN_FLEET_NAMESPACES.any { lower.startsWith(it) }) return Confidentiality.TEE_OWN
        // UNKNOWN is not attestable, so ids matching no rule never pass isAttestable.
        return Confidentiality.UNKNOWN
    }

    /** NEAR-hosted open-weight namespaces classified TEE_OWN. */
    val OWN_FLEET_NAMESPACES = listOf("z-ai/", "zai-org/", "deepseek-ai/", "qwen/", "meta-llama/", "nearai/")

    // ── Thin delegation to the shared ModelCatalog display helpers ─

    fun isNonChat(id: String): Boolean = ModelCatalog.isNonChat(id)

    fun vendorLabel(id: String): String = ModelCatalog.vendorLabel(id)

    fun displayName(id: String): String = ModelCatalog.displayName(id)

    /** True only when both ids are given and their vendors differ (case-insensitive). */
    fun differentVendor(a: String?, b: String?): Boolean {
        // A missing id counts as "same vendor", so this returns false.
        if (a == null || b == null) return false
        return !vendorLabel(a).equals(vendorLabel(b), ignoreCase = true)
    }

    fun slug(id: String): String = ModelCatalog.slug(id)

    /**
     * The encrypted NEAR list — [from] filtered to models with a direct base URL
     * or a persisted base, whose confidentiality is TEE_OWN, non-chat models
     * dropped. The input order is kept.
     */
    fun encryptedChoices(from: List<KnownModel>): List<KnownModel> {
        // Requires exactly TEE_OWN, so TEE_THIRD_PARTY and the demoted UNKNOWN models are
        // excluded. Before any tier list is seen, only ids with a cached TEE_OWN tier can appear.
        return from.filter { model ->
            (
                model.directBaseURL != null ||
                    EndpointDirectory.persistedBase(model.id) != null
                ) &&
                confidentiality(model.id) == Confidentiality.TEE_OWN &&
                !isNonChat(model.id)
        }
    }

    /** Position of a model's confidentiality in [Confidentiality.displayOrder]. */
    private fun rank(model: KnownModel): Int = Confidentiality.displayOrder.indexOf(confidentiality(model.id))

    /**
     * Models ordered by confidentiality rank; within a rank, newest `created`
     * first when both are present, dated before undated, otherwise the input order.
     */
    fun ordered(models: List<KnownModel>): List<KnownModel> =
        models.withIndex().sortedWith { a, b ->
            val rankA = rank(a.value)
            val rankB = rank(b.value)
            val createdA = a.value.created
            val createdB = b.value.created
            when {
                // Ranks are 0 to 3, so the subtraction cannot overflow.
                rankA != rankB -> rankA - rankB
                // The arguments are reversed so that the newest `created` sorts first.
                createdA != null && createdB != null &&
                    createdA != createdB -> createdB.compareTo(createdA)

                // Undated models sort after dated ones within a rank.
                createdA == null && createdB != null -> 1
                createdA != null && createdB == null -> -1
                else -> a.index - b.index
            }
        }.map { it.value }

    // ── Live `/v1/models` fetch + decode + build ──────────────────────────────

    /** Minimal transport result — status + body. */
    data class HttpReply(val status: Int, val body: String)

    /** `GET /v1/models` decoder — ignores unknown fields. */
    private val wire = Json { ignoreUnknownKeys = true }

    /** Decoded /v1/models body. */
    @Serializable
    data class ModelsResponse(
        @SerialName("object") val `object`: String? = null,
        val data: List<Model>,
    ) {
        @Serializable
        data class Model(
            val id: String,
            @SerialName("object") val `object`: String? = null,
            val created: Long? = null,
            @SerialName("owned_by") val ownedBy: String? = null,
            val name: String? = null,
            val description: String? = null,
            val pricing: Pricing? = null,
            @SerialName("context_length") val contextLength: Int? = null,
            @SerialName("max_output_length") val maxOutputLength: Int? = null,
            val architecture: Architecture? = null,
            @SerialName("input_modalities") val inputModalities: List<String>? = null,
            @SerialName("output_modalities") val outputModalities: List<String>? = null,
            @SerialName("supported_sampling_parameters") val supportedSamplingParameters: List<String>? = null,
            @SerialName("supported_features") val supportedFeatures: List<String>? = null,
            val quantization: String? = null,
            @SerialName("hugging_face_id") val huggingFaceId: String? = null,
            @SerialName("is_ready") val isReady: Boolean? = null,
            @SerialName("top_provider") val topProvider: TopProvider? = null,
        ) {
            /** `created` (Unix seconds) → Instant; null or non-positive → null. */
            val createdDate: Instant?
                get() = created?.takeIf { it > 0 }?.let { Instant.ofEpochSecond(it) }
        }

        @Serializable
        data class Pricing(
            val input: Double? = null,
            val output: Double? = null,
            val prompt: String? = null,
            val completion: String? = null,
            val image: String? = null,
            val request: String? = null,
            @SerialName("input_cache_read") val inputCacheRead: String? = null,
        )

        @Serializable
        data class Architecture(
            @SerialName("input_modalities") val inputModalities: List<String>? = null,
            @SerialName("output_modalities") val outputModalities: List<String>? = null,
        )

        @Serializable
        data class TopProvider(
            @SerialName("context_length") val contextLength: Int? = null,
            @SerialName("max_completion_tokens") val maxCompletionTokens: Int? = null,
            @SerialName("is_moderated") val isModerated: Boolean? = null,
        )
    }

    /** The routing directory used to resolve a model's direct base. */
    @Volatile var endpointDirectory = EndpointDirectory()

    /** Decode a /v1/models body. */
    fun decode(body: String): ModelsResponse = wire.decodeFromString(ModelsResponse.serializer(), body)

    /**
     * Fetch the NEAR AI live `/v1/models`, decode it, record the live tier signal,
     * then build + order the catalog. On a non-200 / missing reply, a decode error
     * or empty data it warns and returns null; an empty built list also yields null.
     *
     * A non-empty [apiKey] is passed to [fetch] as the bearer; an empty key passes none.
     */
    suspend fun fetchLive(
        apiKey: String = "",
        fetch: suspend (url: String, bearer: String?) -> HttpReply?,
        directBase: suspend (String) -> String? = { endpointDirectory.directBase(it) },
        warn: (String) -> Unit = {},
    ): List<KnownModel>? {
        // An empty key sends no bearer instead of an empty one.
        val bearer = apiKey.takeIf { it.isNotEmpty() } // empty key → no bearer
        val reply = fetch("https://cloud-api.near.ai/v1/models", bearer)
        if (reply == null || reply.status != 200) {
            warn("[catalog] /v1/models unavailable — no live list this refresh")
            return null
        }
        // `data` and each model's `id` have no defaults. A body missing either, or malformed JSON,
        // throws here, and that becomes null.
        val response = runCatching { decode(reply.body) }.getOrNull()
        // An empty list is treated like a decode failure and gets the same warning.
        if (response == null || response.data.isEmpty()) {
            warn("[catalog] /v1/models decode failed — no live list this refresh")
            return null
        }
        // Map each model's `owned_by` to a tier; entries without one are skipped.
        val tiers = buildMap<String, Confidentiality> {
            for (model in response.data) {
                val tier = tierFromOwnedBy(model.ownedBy)
                // Keys are lowercased. A later entry whose id differs only in case overwrites an
                // earlier one's tier, while buildModels keeps the first entry.
                if (tier != null) put(model.id.lowercase(), tier)
            }
        }
        // Recorded before buildModels on purpose: buildModels calls confidentiality, and it has to
        // see this refresh's tiers and the tier-list flag. Otherwise own-fleet models would still
        // read as UNKNOWN, get no direct base and rank lower.
        recordTiers(tiers)
        val built = buildModels(response.data, directBase = directBase)
        // Null when every entry was non-chat or a duplicate.
        return built.takeIf { it.isNotEmpty() }
    }

    /** The /v1/models entries → the ordered catalog. */
    suspend fun buildModels(
        live: List<ModelsResponse.Model>,
        now: Instant = Instant.now(),
        directBase: suspend (String) -> String? = { endpointDirectory.directBase(it) },
    ): List<KnownModel> {
        val seen = HashSet<String>()
        val models = ArrayList<KnownModel>()
        for (entry in live) {
            // Skip non-chat models and case-insensitive duplicate ids.
            if (isNonChat(entry.id)) continue
            // The first id in response order wins. Later case-insensitive duplicates are dropped.
            if (!seen.add(entry.id.lowercase())) continue

            // Only TEE_OWN models get a direct base resolved.
            val live = if (confidentiality(entry.id) == Confidentiality.TEE_OWN) {
                // This is a suspend call made once per TEE_OWN model, one after another in list
                // order.
                directBase(entry.id)
            } else {
                null
            }
            models += KnownModel(
                id = entry.id,
                displayName = entry.name ?: displayName(entry.id),
                vendor = vendorLabel(entry.id),
                price = priceLabel(entry.pricing),
                contextWindow = contextLabel(entry.contextLength),
                isNew = ModelCatalog.isNew(entry.createdDate, now),
                created = entry.createdDate,
                directBaseURL = live,
                capabilities = capabilities(entry),
                summary = entry.description?.trim()?.takeIf { it.isNotEmpty() },
                features = entry.supportedFeatures.orEmpty(),
                samplingParameters = entry.supportedSamplingParameters.orEmpty(),
                maxOutputTokens = entry.maxOutputLength,
                inputModalities = entry.inputModalities.orEmpty(),
                huggingFaceURL = entry.huggingFaceId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { "https://huggingface.co/$it" },
                quantization = entry.quantization?.takeIf { it.isNotBlank() },
                confidentialityNote = confidentiality(entry.id).label,
            )
        }
        return ordered(models)
    }

    /** Input/output rates → the shared price label. */
    fun priceLabel(p: ModelsResponse.Pricing?): String = ModelCatalog.priceLabel(p?.input, p?.output)

    /** Context length → the shared context label. */
    fun contextLabel(n: Int?): String = ModelCatalog.contextLabel(n)

    /** Supported features and input modalities → capability chips. */
    fun capabilities(m: ModelsResponse.Model): Set<ModelCapability> {
        val caps = mutableSetOf<ModelCapability>()
        val features = m.supportedFeatures.orEmpty()
        // Exact, case-sensitive membership, so "Tools" does not count.
        if ("tools" in features) caps += ModelCapability.TOOLS
        if ("reasoning" in features) caps += ModelCapability.THINKING
        // Top-level and architecture modalities are merged. Either source alone can add VISION or
        // AUDIO.
        val inputs = m.inputModalities.orEmpty() + m.architecture?.inputModalities.orEmpty()
        if ("image" in inputs) caps += ModelCapability.VISION
        if ("audio" in inputs) caps += ModelCapability.AUDIO
        return caps
    }
}
