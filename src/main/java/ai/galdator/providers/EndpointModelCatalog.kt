package ai.galdator.providers

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * Reads whatever an API endpoint actually has available, from its OpenAI-compatible
 * `GET {baseUrl}/models`.
 *
 * [fetchList] is the shared wire call — trim the key, attach credentials, gate the status,
 * decode — so each call site keeps only its own decode and post-processing.
 */
object EndpointModelCatalog {

    /** How long a list fetch may take before it gives up. */
    const val PROBE_TIMEOUT_MS = 12_000L

    /** Lenient decoder: unknown keys are ignored. */
    private val wire = Json { ignoreUnknownKeys = true }

    /**
     * Standard shared models list fetch inside catalog operations.
     * Performs key trimming, authorization header insertion, HTTP execution, status validation
     * and decoding.
     */
    suspend fun <T> fetchList(
        url: String,
        apiKey: String,
        authHeaderName: String? = null,
        fetch: suspend (url: String, headers: Map<String, String>, timeoutMillis: Long) -> Pair<Int, ByteArray> = ::liveFetch,
        decode: (String) -> T,
    ): Fetched<T> {
        val key = apiKey.trim()

        val headers = buildMap {
            CredentialHeaders.attach(this, key, authHeaderName)
        }

        val result = try {
            fetch(url, headers, PROBE_TIMEOUT_MS)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            return Fetched.Failure(failureKindForTransport(error))
        }
        val (status, data) = result

        // The key is trimmed first, so a whitespace-only key counts as not sent.
        when (val kind = failureKind(status, body = data, sentKey = key.isNotEmpty())) {
            null -> Unit
            else -> return Fetched.Failure(kind)
        }

        return try {
            // Any exception from the caller's decode, not only malformed JSON, becomes
            // BAD_RESPONSE.
            Fetched.Success(decode(data.decodeToString()))
        } catch (_: Exception) {
            Fetched.Failure(FailureKind.BAD_RESPONSE)
        }
    }

    /** Which known provider a host belongs to. */
    enum class Source {
        NEAR_AI, XAI, FIREWORKS, OPEN_ROUTER, NVIDIA, GENERIC;

        companion object {
            fun resolve(host: String?): Source {
                val h = host?.lowercase() ?: return GENERIC
                return when {
                    // The dot in ".near.ai" keeps hosts like "notnear.ai" out.
                    h == "near.ai" || h.endsWith(".near.ai") -> NEAR_AI
                    XAIAdapter.handles(h) -> XAI
                    FireworksAdapter.handles(h) -> FIREWORKS
                    OpenRouterAdapter.handles(h) -> OPEN_ROUTER
                    NVIDIAAdapter.handles(h) -> NVIDIA
                    else -> GENERIC
                }
            }
        }
    }

    /** Host of a URL, or null when it cannot be parsed. */
    fun hostOf(baseUrl: String): String? = try {
        // A URL without a scheme parses with a null host. A syntax error is also caught and gives
        // null.
        URI(baseUrl).host
    } catch (_: Throwable) {
        null
    }

    /** A configured base URL minus its path: `https://h/api/v1` → `https://h`. */
    fun rootUrl(from: String): String {
        val uri = URI(from)
        return URI(uri.scheme, uri.userInfo, uri.host, uri.port, null, null, null).toString()
    }

    /** Maps an HTTP status (and, for other 4xx, the body's wording) to a failure; null on success. */
    fun failureKind(status: Int, body: ByteArray? = null, sentKey: Boolean = true): FailureKind? {
        if (status in 200..299) return null
        
        // With no key sent, a 403 cannot mean a wrong key, so it is kept apart from UNAUTHORIZED.
        if (status == 403 && !sentKey) return FailureKind.FORBIDDEN
        return when (status) {
            401, 403 -> FailureKind.UNAUTHORIZED
            402 -> FailureKind.PAYMENT_REQUIRED
            404 -> FailureKind.NO_MODELS_ENDPOINT
            429 -> FailureKind.RATE_LIMITED
            else -> when {
                // A bad key may come back with a status other than 401; the response's own
                // words tell it apart. They are only read here to classify the error.
                status in 400..499 && saysKeyIsBad(body) -> FailureKind.UNAUTHORIZED
                else -> FailureKind.OFFLINE
            }
        }
    }

    /**
     * Does a failed response say the KEY is the problem — in its own words? It must mention
     * the key or authentication and also say what is wrong with it; bodies of 8 KiB or more
     * are not read.
     */
    private fun saysKeyIsBad(body: ByteArray?): Boolean {
        // A null body or one of 8,192 bytes or more yields false without decoding.
        val text = (body?.takeIf { it.size < 8_192 }?.decodeToString() ?: return false).lowercase()
        val about = "api key" in text || "api_key" in text || "apikey" in text ||
            "authentication" in text || "unauthorized" in text
        val verdict = "incorrect" in text || "invalid" in text || "missing" in text ||
            "provided" in text || "expired" in text || "unauthorized" in text
        // Both a subject and a verdict are required: "Invalid API key provided" matches, "invalid
        // model" does not. "unauthorized" alone satisfies both.
        return about && verdict
    }

    fun failureKindForTransport(error: Throwable): FailureKind {
        var current: Throwable? = error
        while (current != null) {
            // The whole cause chain is searched, so a cleartext refusal wrapped in another
            // exception still maps to HTTP_BLOCKED; this runs before the type checks below.
            if (current.message?.contains("CLEARTEXT", ignoreCase = true) == true) {
                return FailureKind.HTTP_BLOCKED
            }
            current = current.cause
        }
        // Only the outermost exception's type is matched; a timeout counts as NOTHING_LISTENING.
        return when (error) {
            is UnknownHostException,
            is ConnectException,
            is SocketTimeoutException -> FailureKind.NOTHING_LISTENING
            else -> FailureKind.OFFLINE
        }
    }

    /** The wire call as the app makes it — one GET, returning the status and the body bytes. */
    suspend fun liveFetch(
        url: String, headers: Map<String, String>, timeoutMs: Long,
    ): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
        // A client is built per call so the given timeout bounds this fetch alone; callTimeout
        // caps the whole exchange.
        val client = GaldatorHttp.builder()
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .apply { headers.forEach { (name, value) -> addHeader(name, value) } }
            .build()

        // use closes the response even if reading the body throws.
        client.newCall(request).execute().use { response ->
            response.code to response.body.bytes()
        }
    }

    /** Why a model list could not be read. */
    enum class FailureKind {
        NOTHING_LISTENING,
        NO_MODELS_ENDPOINT,
        HTTP_BLOCKED,
        UNAUTHORIZED,
        FORBIDDEN,
        PAYMENT_REQUIRED,
        RATE_LIMITED,
        BAD_RESPONSE,
        OFFLINE,
    }

    sealed class ProbeResult {
        data class Connected(val models: List<KnownModel>) : ProbeResult()
        /** Nothing to add — *why* is on [FailureKind]. */
        data class Failed(val kind: FailureKind) : ProbeResult()
    }

    /** What a GET on a model list brought back — or why it brought nothing. */
    sealed class Fetched<out T> {
        data class Success<T>(val value: T) : Fetched<T>()
        data class Failure(val kind: FailureKind) : Fetched<Nothing>()
    }

    /**
     * Reads what the endpoint actually has at `{baseUrl}/models`, leaving out non-chat models.
     * Dedupes case-insensitively by the live identifier, keeping the first exact casing.
     */
    suspend fun probe(
        baseUrl: String,
        authHeaderName: String? = null,
        apiKey: String = "",
        fetch: suspend (url: String, headers: Map<String, String>, timeoutMillis: Long) -> Pair<Int, ByteArray> = ::liveFetch,
    ): ProbeResult {
        val url = baseUrl.trimEnd('/') + "/models"
        
        val key = apiKey.trim()
        val headers = buildMap {
            CredentialHeaders.attach(this, key, authHeaderName)
        }

        // The untrimmed key is passed; fetchList trims it itself.
        val success = when (val result = fetchList<OpenAIModelsResponse>(url, apiKey, authHeaderName, fetch, ::decode)) {
            is Fetched.Failure -> return ProbeResult.Failed(result.kind)
            is Fetched.Success -> result.value
        }
        // A 2xx with an empty list is treated as unusable, not as a connected endpoint with no
        // models.
        if (success.data.isEmpty()) return ProbeResult.Failed(FailureKind.BAD_RESPONSE)

        val seen = HashSet<String>()
        val models = success.data.filterNot { ModelCatalog.isNonChat(it.id) }.mapNotNull { entry ->
            if (!seen.add(entry.id.lowercase())) return@mapNotNull null
            val vendor = ModelCatalog.familyVendor(ModelCatalog.slug(entry.id))
                ?: ModelCatalog.vendorLabel(entry.id)

            KnownModel(
                entry.id,
                ModelCatalog.displayName(entry.id),
                vendor,
                ListPriceSnapshot.price(hostOf(baseUrl), entry.id),
                entry.contextLabel,
            )
        }
        // If every entry was non-chat or a duplicate, nothing usable remains, so this fails too.
        if (models.isEmpty()) return ProbeResult.Failed(FailureKind.BAD_RESPONSE)
        return ProbeResult.Connected(models)
    }

    fun decode(body: String): OpenAIModelsResponse =
        wire.decodeFromString(OpenAIModelsResponse.serializer(), body)
}
