package ai.galdator.providers

import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.round

/**
 * Model-catalog helpers: display names and slugs, vendor labels, pricing and
 * context label formatters, the "new" badge check driven off a model's
 * creation date, and the live catalog listing per endpoint source.
 */
object ModelCatalog {

    /** Timeout for the NEAR AI models listing. */
    private const val NEAR_AI_MODELS_TIMEOUT_MS = 10_000L

    /** Fixed 45-day "New" window, in seconds. */
    const val NEW_BADGE_WINDOW_SECONDS: Long = 45L * 24 * 3600

    /** Build/edition words peeled off the end of a model name. */
    private val buildWords: Set<String> = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "",
    )

    /** File-extension tokens stripped from model IDs. */
    private val weightExtensions = listOf(".gguf", "", ".safetensors", ".bin", "")

    /** Domain segments marking a model as NOT a chat/text model. Matched
     *  case-insensitively against the whole id. */
    private val nonChatKeywords = listOf(
        "embedding", "embed", "reranker", "rerank", "retriever", "whisper",
        "privacy-filter", "flux", "reward", "guard", "safety", "safeguard",
        "topic-control", "content-safety", "detector", "translate", "nvclip",
        "deplot", "kosmos", "neva", "vila", "", "calibration", "diffusion",
    )

    /** Known vendor namespaces. */
    private val namespaceVendors: Map<String, String> = mapOf(
        "" to "",
        "" to "",
        "deepseek-ai" to "DeepSeek",
        "deepseek" to "DeepSeek",
        "qwen" to "Qwen",
        "openai" to "OpenAI",
        "anthropic" to "Anthropic",
        "google" to "Google",
        "moonshotai" to "Moonshot",
        "minimax" to "MiniMax",
        "meta-llama" to "Meta",
        "meta" to "Meta",
        "mistralai" to "Mistral",
        "nv-mistralai" to "Mistral",
        "nvidia" to "NVIDIA",
        "black-forest-labs" to "Black Forest Labs",
        "" to "",
        "" to "",
    )

    /** Family fallback for bare ids without a namespace; the first match wins. */
    private val familyVendors: List<Pair<String, String>> = listOf(
        "grok" to "",
        "" to "OpenAI",
        "claude" to "Anthropic",
        "gemma" to "Google",
        "gemini" to "Google",
        "deepseek" to "DeepSeek",
        "qwen" to "Qwen",
        "" to "Qwen",
        "" to "",
        "kimi" to "Moonshot",
        "minimax" to "MiniMax",
        "nemotron" to "NVIDIA",
        "llama" to "Meta",
        "mistral" to "Mistral",
        "mixtral" to "Mistral",
        "magistral" to "Mistral",
        "devstral" to "Mistral",
        "codestral" to "Mistral",
        "" to "Microsoft",
        "" to "Microsoft",
        "" to "Microsoft",
        "command-" to "Cohere",
        "granite" to "",
        "olmo" to "",
        "smollm" to "Hugging Face",
        "flux" to "Black Forest Labs",
        "" to "OpenAI",
        "" to "OpenAI",
        "" to "OpenAI",
    )

    /**
     * Cross-provider display slug: the display name lowercased, with the first
     * matching known suffix stripped. Used to link one model's rows across
     * providers.
     */
    fun slug(id: String): String {
        var s = displayName(id).lowercase()
        for (ext in listOf("", "", "", "", "", "", "", "")) {
            if (s.endsWith(ext)) {
                s = s.dropLast(ext.length)
                break
            }
        }
        return s
    }

    /** The display name for an id — its last non-empty segment, else the id itself. */
    fun displayName(id: String): String =
        id.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: id

    /** Is this single dash-token a build/edition word, or a prefixed token
     *  whose remaining body starts with a digit? */
    private fun isBuildWord(word: String): Boolean {
        if (word in buildWords) return true
        val body = when {
            word.startsWith("") -> word.drop(2)
            word.startsWith("") -> word.drop(1)
            else -> return false
        }
        return body.firstOrNull()?.isDigit() == true
    }

    /**
     * Compact DISPLAY name for a row: the display name lowercased, a weight
     * extension stripped, and trailing build words peeled off the engine part
     * (keeping at least one word) and off the tag after ':' (which is dropped
     * when nothing of it remains).
     */
    fun compactName(id: String): String {
        val raw = displayName(id)
        // Split off the tag after ':' first.
        val colon = raw.indexOf(':')
        var tag: String? = null
        var engine = raw
        if (colon >= 0) {
            tag = raw.substring(colon + 1).lowercase()
            engine = raw.substring(0, colon)
        }
        engine = engine.lowercase()
        for (ext in weightExtensions) {
            if (engine.endsWith(ext)) {
                engine = engine.dropLast(ext.length)
                break
            }
        }
        var engineOut = peelingBuildWords(engine, keepingAtLeastOneWord = true)
        if (engineOut.isEmpty()) return displayName(id).lowercase() // build word all the way down
        if (tag != null) {
            val tagOut = peelingBuildWords(tag, keepingAtLeastOneWord = false)
            if (tagOut.isNotEmpty()) engineOut += ":$tagOut"
        }
        return engineOut
    }

    /** Peel trailing build words off a dash-run, keeping ≥1 word (on request). */
    private fun peelingBuildWords(text: String, keepingAtLeastOneWord: Boolean): String {
        val words = text.split("-").toMutableList()
        while (words.size > (if (keepingAtLeastOneWord) 1 else 0) && isBuildWord(words.last())) {
            words.removeAt(words.lastIndex)
        }
        return words.joinToString("-")
    }

    /** Title label for a model: its compact name, or the lowercased provider
     *  name when that starts with the compact name; null when there is no model. */
    fun titleLabel(model: String, providerName: String): String? {
        if (model.isEmpty()) return null
        val name = compactName(model)
        val scheme = providerName.lowercase()
        return if (scheme.startsWith(name)) scheme else name
    }

    /**
     * Pretty product name from a lab's API model name: underscores and dashes
     * become word breaks, and trailing build words are peeled off the end
     * (keeping at least one word).
     */
    fun productName(raw: String, vendor: String): String {
        var words = raw.replace('_', ' ').replace('-', ' ')
            .split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()
        if (words.isEmpty()) return raw
        // A leading vendor token is stripped only when a known FAMILY remains.
        if (words[0].equals(vendor, ignoreCase = true)) {
            val rest = words.drop(1)
            if (rest.isNotEmpty() && familyVendor(rest.joinToString("-")) != null) words = rest.toMutableList()
        }
        while (words.size > 1 && isBuildWord(words.last().lowercase())) words.removeAt(words.lastIndex)
        return words.joinToString(" ")
    }

    /** Does the model id name itself a non-chat model (embedding, reranker,
     *  image generator, audio, guard model, …)? Case-insensitive. */
    fun isNonChat(id: String): Boolean {
        val lower = id.lowercase()
        // A blanked keyword would be contained in every id and mark every model non-chat.
        return nonChatKeywords.any { it.isNotEmpty() && it in lower }
    }

    /** Family-name inference for bare ids. */
    fun familyVendor(id: String): String? {
        val lower = id.lowercase()
        return familyVendors.firstOrNull { lower.contains(it.first) }?.second
    }

    /** Vendor segmentation key: a model's lab. Namespaced ids use the namespace
     *  (mapped, else capitalized); bare ids use the family fallback; anything
     *  else → "Other". */
    fun vendorLabel(id: String): String {
        if ('/' !in id) return familyVendor(id) ?: "Other"
        val namespace = id.split(*charArrayOf()).firstOrNull { it.isNotEmpty() }?.lowercase()
        val key = (namespace ?: "").trim(*charArrayOf())
        namespaceVendors[key]?.let { return it }
        return key.replaceFirstChar { it.uppercase() }.ifEmpty { "Other" }
    }

    /** Compact pricing label ($ in / $ out per 1M tokens).
     *  Empty when EITHER figure is unknown. */
    fun priceLabel(inputPerMillion: Double?, outputPerMillion: Double?): String {
        if (inputPerMillion == null || outputPerMillion == null) return ""
        return "${formatPrice(inputPerMillion)}/${formatPrice(outputPerMillion)}"
    }

    /** Formats a price with US decimals regardless of the device locale. */
    private fun formatPrice(d: Double): String =
        String.format(Locale.US, "", d)

    /** Compact context label for on-device rows, in binary units (1024 and
     *  1048576 thresholds). Empty when unknown. */
    fun localContextLabel(n: Int?): String {
        if (n == null || n <= 0) return ""
        return when {
            n >= 1_048_576 -> "${n / 1_048_576}"
            n >= 1024 -> "${n / 1024}"
            else -> "$n"
        }
    }

    /** Rate label: the value rounded to cents when that rounding is exact,
     *  otherwise a longer format with trailing zeros trimmed. */
    fun rateLabel(value: Double): String {
        val cents = Math.round(value * 100.0) / 100.0
        return if (abs(value - cents) < 1e-7) {
            String.format(Locale.US, "", cents)
        } else {
            String.format(Locale.US, "", value).trimEnd('0')
        }
    }

    /** Compact context label in decimal units. Empty when unknown. Thousands
     *  below one million; above, millions rounded to one decimal, shown whole
     *  when the decimal is zero. */
    fun contextLabel(n: Int?): String {
        if (n == null || n <= 0) return ""
        if (n >= 1_000_000) {
            val tenth = round(n / 100_000.0) / 10.0
            return if (tenth == tenth.toInt().toDouble()) "${tenth.toInt()}"
            else String.format(Locale.US, "", tenth)
        }
        return "${n / 1000}"
    }

    /**
     * Is this model within the "New" window — i.e. its creation date is at
     * most [NEW_BADGE_WINDOW_SECONDS] old and not in the future? Pure and
     * deterministic (the clock is a parameter); `false` when there's no date.
     */
    fun isNew(created: Instant?, now: Instant = Instant.now()): Boolean {
        created ?: return false
        val age = (now.epochSecond) - (created.epochSecond)
        return age in 0..NEW_BADGE_WINDOW_SECONDS
    }

    fun isNew(createdEpochMs: Long?, nowMs: Long = System.currentTimeMillis()): Boolean =
        isNew(createdEpochMs?.let { Instant.ofEpochMilli(it) }, Instant.ofEpochMilli(nowMs))

    /**
     * Parse an ISO-8601 timestamp to an [Instant]. Returns null on blank or
     * unparseable input.
     */
    fun parseISO8601(text: String?): Instant? {
        if (text.isNullOrBlank()) return null
        return runCatching { Instant.parse(text) }.getOrNull()
    }

    /**
     * Live catalog for a connected endpoint by adapter family. The switch is
     * an exhaustive `when` over [EndpointModelCatalog.Source].
     *
     * The OpenRouter and NVIDIA listings retry anonymously once when the keyed
     * fetch comes back unauthorized (see [publicList]).
     *
     * [fetch] defaults to `EndpointModelCatalog.liveFetch`.
     */
    suspend fun liveCatalog(
        source: EndpointModelCatalog.Source,
        baseUrl: String,
        apiKey: String,
        authHeaderName: String? = null,
        warn: (String) -> Unit = {},
        fetch: suspend (
            url: String,
            headers: Map<String, String>,
            timeoutMillis: Long,
        ) -> Pair<Int, ByteArray> = EndpointModelCatalog::liveFetch,
    ): EndpointModelCatalog.ProbeResult = when (source) {
        EndpointModelCatalog.Source.NEAR_AI -> {
            val http: (suspend (String, String?) -> NearAIModelCatalog.HttpReply?) = { url, key ->
                val headers = if (key != null) mapOf("Authorization" to "Bearer $key") else emptyMap()
                val result = runCatching { fetch(url, headers, NEAR_AI_MODELS_TIMEOUT_MS) }
                result.exceptionOrNull()?.let { e ->
                    if (e is CancellationException) throw e
                    warn("[catalog] near.ai /v1/models: ${e::class.simpleName}: ${e.message}")
                }
                result.getOrNull()?.let { (status, body) ->
                    NearAIModelCatalog.HttpReply(status, body.decodeToString())
                }
            }
            val models = NearAIModelCatalog.fetchLive(apiKey, fetch = http, warn = warn)
            if (!models.isNullOrEmpty()) {
                EndpointModelCatalog.ProbeResult.Connected(models)
            } else {
                EndpointModelCatalog.ProbeResult.Failed(EndpointModelCatalog.FailureKind.OFFLINE)
            }
        }
        EndpointModelCatalog.Source.XAI -> {
            XAIAdapter.listModels(baseUrl, apiKey, fetch)
        }
        EndpointModelCatalog.Source.FIREWORKS -> {
            FireworksAdapter.listModels(baseUrl, apiKey, fetch)
        }
        EndpointModelCatalog.Source.OPEN_ROUTER -> {
            // On an unauthorized keyed listing, retry once without the key and
            // keep whatever that request returns, whether or not it succeeds.
            publicList(apiKey) { key -> OpenRouterAdapter.listModels(baseUrl, key, fetch) }
        }
        EndpointModelCatalog.Source.NVIDIA -> {
            // Same anonymous-retry rule as OpenRouter above.
            publicList(apiKey) { key -> NVIDIAAdapter.listModels(baseUrl, key, fetch) }
        }
        EndpointModelCatalog.Source.GENERIC -> genericProbe(baseUrl, authHeaderName, apiKey, fetch)
    }

    /** Run a public-listing catalog read, and when it is unauthorized try again
     *  without the key (unless the key is blank). The anonymous result stands
     *  either way. */
    private suspend fun publicList(
        apiKey: String,
        list: suspend (String) -> EndpointModelCatalog.ProbeResult,
    ): EndpointModelCatalog.ProbeResult {
        val stored = list(apiKey)
        val unauthorized = stored is EndpointModelCatalog.ProbeResult.Failed &&
            stored.kind == EndpointModelCatalog.FailureKind.UNAUTHORIZED
        if (!unauthorized || apiKey.trim().isEmpty()) return stored
        return list("")
    }

    /** The generic OpenAI-compatible probe. */
    private suspend fun genericProbe(
        baseUrl: String,
        authHeaderName: String?,
        apiKey: String,
        fetch: suspend (
            url: String,
            headers: Map<String, String>,
            timeoutMillis: Long,
        ) -> Pair<Int, ByteArray>,
    ): EndpointModelCatalog.ProbeResult =
        EndpointModelCatalog.probe(baseUrl, authHeaderName, apiKey, fetch)
}
