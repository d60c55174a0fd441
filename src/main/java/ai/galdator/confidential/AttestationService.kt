package ai.galdator.confidential

import ai.galdator.providers.NearAIModelCatalog
import ai.galdator.providers.GaldatorHttp
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.Pair
import kotlin.text.Charsets
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.JsonBuilder

/** The body exceeded the read limit and was abandoned before being buffered whole. */
class HttpBodyTooLarge : IOException("response body exceeded the cap")

/**
 * Fetches attestation reports. The HTTP fetchers are taken as parameters.
 */
/**
 * Fetches and validates TEE attestation for a confidential NEAR AI chat session.
 *
 * Two-step flow:
 *  1. [fetchGatewayAttestation] — Intel TDX quote from the NEAR AI gateway (live, best-effort)
 *  2. [fetchModelAttestations]  — enclave report binding + live signing key ECDSA check + NVIDIA GPU
 *
 * Also surfaces [fetchModels] and [fetchBalance] for wallet display.
 */
object AttestationService {

    const val MAX_LISTED_ENCLAVES = 8

    const val MAX_LIST_BYTES = 4_000_000

    /**
     * Unknown keys are ignored so extra report fields do not fail decoding.
     */
    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
        builder.isLenient = true
    }

    // Reads at most [limit] bytes of the body; beyond that the call is cancelled and HttpBodyTooLarge is thrown.
    suspend fun getLimited(
        client: OkHttpClient,
        url: String,
        headers: Map<String, String>,
        limit: Int,
    ): Pair<Int, ByteArray> = callCancellable(client, url, headers) { resp, call ->
        val length = resp.body.contentLength()
        // contentLength() is -1 when the size is not declared, so this early check only catches
        // declared oversize bodies; the loop below catches the rest.
        if (length > limit) { call.cancel(); throw HttpBodyTooLarge() }
        val body = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        resp.body.byteStream().use { input ->
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                body.write(chunk, 0, read)
                // The check runs after each write, so a body of exactly [limit] bytes is returned
                // and limit + 1 is rejected.
                if (body.size() > limit) { call.cancel(); throw HttpBodyTooLarge() }
            }
        }
        resp.code to body.toByteArray()
    }

    private suspend fun <T> callCancellable(
        client: OkHttpClient,
        url: String,
        headers: Map<String, String>,
        read: (Response, Call) -> T,
    ): T = suspendCancellableCoroutine { cont ->
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
        }.get().build()
        val call = client.newCall(request)
        // Cancelling the coroutine, including a withTimeoutOrNull expiry, cancels the HTTP call
        // too.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancelling the call makes OkHttp report a failure; once the coroutine is
                // cancelled that failure is dropped.
                if (cont.isCancelled) return
                cont.resumeWithException(e)
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response even when read throws, and runCatching turns
                // HttpBodyTooLarge into an exception for the caller.
                val outcome = runCatching { response.use { read(it, call) } }
                if (cont.isCancelled) return
                outcome.fold(cont::resume, cont::resumeWithException)
            }
        })
    }

    fun randomNonce(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.toHex()
    }

    fun attestationUrl(baseUrl: String, nonce: String, signingAlgo: String = "ecdsa", model: String? = null): String {
        val base = baseUrl.trimEnd('/') + "/attestation/report"
        val params = buildList {
            if (model != null) add("model=" + URLEncoder.encode(model, "UTF-8"))
            add("signing_algo=$signingAlgo")
            add("nonce=$nonce")
        }
        return base + "?" + params.joinToString("&")
    }

    private fun authHeaders(apiKey: String): Map<String, String> {
        // An empty key sends no Authorization header.
        if (apiKey.isEmpty()) return emptyMap()
        return mapOf("Authorization" to "Bearer $apiKey")
    }

    /** Looks up the string at [path] in the first leg of the report (the root, or the first entry of
     *  `all_attestations` / `model_attestations`) that carries a string `intel_quote`. */
    fun quoteLegString(path: List<String>, data: ByteArray): String? {
        // Bytes that are not a JSON object yield null.
        val root = runCatching { Json.parseToJsonElement(String(data, Charsets.UTF_8)).jsonObject }.getOrNull()
            ?: return null
        val legs = listOf(root) + listOf("all_attestations", "model_attestations").mapNotNull { key ->
            (root[key] as? JsonArray)?.firstOrNull() as? JsonObject
        }
        // The root counts as a leg only when it carries a string intel_quote itself; otherwise the
        // first array entries are tried in order.
        val leg = legs.firstOrNull { (it["intel_quote"] as? JsonPrimitive)?.isString == true } ?: return null
        var element: JsonElement? = leg
        // A missing key or a non-object at any step leaves null.
        for (key in path) {
            element = (element as? JsonObject)?.get(key)
        }
        return (element as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }

    fun modelOSImageHash(fromModelReport: ByteArray): String? {
        // A body that fails to decode gives null instead of throwing.
        val report = runCatching {
            json.decodeFromString(Ed25519Report.serializer(), String(fromModelReport, Charsets.UTF_8))
        }.getOrNull()
        return report?.resolvedOSImageHash
    }

    suspend fun fetch(
        baseUrl: String,
        apiKey: String,
        model: String = "",
        providerID: String,
        gpuNodeUrl: String? = null,
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray> = okHttp,
        directBase: suspend (String) -> String? = { NearAIModelCatalog.endpointDirectory.directBase(it) },
        now: () -> Instant = { Instant.now() },
        modelWaitMs: Long = 15_000L,
        log: (String) -> Unit = {},
    ): AttestationRecord = withContext(VerifyWork.dispatcher) {
        // The gateway, model and GPU evidence are fetched together and assembled into one record.
        fetchAttestationRecord(gpuNodeUrl, model, baseUrl, apiKey, http, log, now, providerID, directBase, modelWaitMs)
    }

    /** Fetches the attestation report for [model]; returns the body with the nonce it was requested
     *  with, or null on timeout or a non-success status. */
    suspend fun candidateList(
        baseUrl: String,
        model: String,
        apiKey: String,
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
        timeoutMs: Long = 15_000L,
    ): Pair<ByteArray, String>? = withTimeoutOrNull(timeoutMs) {
        // A fresh nonce for each request; an empty model still adds "model=".
        val nonce = randomNonce()
        val (code, body) = http(attestationUrl(baseUrl, nonce, model = model), authHeaders(apiKey))
        if (code in 200..299) body to nonce else null
    }

    // Shared client for the default attestation transport.
    private val liveClient: OkHttpClient by lazy { GaldatorHttp.builder().callTimeout(15, TimeUnit.SECONDS).build() }
    val okHttp: suspend (String, Map<String, String>) -> Pair<Int, ByteArray> = OkHttpAttestation { liveClient }



    /** A fetcher that can stop reading a response body past a byte limit. */
    interface LimitedHttp {
        suspend fun getLimited(url: String, headers: Map<String, String>, limit: Int): Pair<Int, ByteArray>
    }

    /**
     * Fetches the model-enclave candidate set and the nonce it produced, making up to three attempts
     * with backoff on transport or server failures. A client error status or an oversized body is a
     * definitive answer and ends the walk at once.
     */
    suspend fun fetchCandidateList(
        baseUrl: String,
        model: String,
        apiKey: String,
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
    ): Pair<ByteArray, String>? {
        val bounded: suspend (String, Map<String, String>, Int) -> Pair<Int, ByteArray> =
            if (http is LimitedHttp) {
                { url, headers, limit -> http.getLimited(url, headers, limit) }
            } else {
                { url, headers, _ -> http(url, headers) }
            }
        for (attempt in 0 until 3) {
            if (attempt > 0) delay((1L shl (attempt - 1)) * 1000L)
            val nonce = randomNonce()
            val (status, body) = try {
                bounded(
                    attestationUrl(baseUrl, nonce, "ed25519", model),
                    authHeaders(apiKey),
                    MAX_LIST_BYTES,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpBodyTooLarge) {
                return null
            } catch (e: Exception) {
                // Any other failure is retried.
                continue
            }
            if (status >= 500) continue
            if (status >= 400) return null
            val listed = ModelCandidates.list(body)
            return if (listed.isEmpty() || listed.size > MAX_LISTED_ENCLAVES) null else body to nonce
        }
        return null
    }

    /**
     * Fetches a gateway enclave quote, making up to three attempts with backoff on transport and
     * server failures.
     */
    suspend fun fetchGatewayAttestation(
        baseUrl: String,
        apiKey: String,
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
        log: (String) -> Unit = {},
    ): Pair<Report, String>? {
        for (attempt in 0 until 3) {
            if (attempt > 0) delay((1L shl (attempt - 1)) * 1000L)
            val nonce = randomNonce()
            val (s, body) = try {
                http(attestationUrl(baseUrl, nonce), authHeaders(apiKey))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("Gateway fetch attempt ${attempt + 1} failed: ${e.message}")
                continue
            }
            if (s >= 500) {
                log("Gateway fetch attempt ${attempt + 1} HTTP $s: server error")
                continue
            }
            if (s >= 400) { log("Gateway fetch HTTP $s: no gateway attestation"); return null }
            val report = runCatching {
                json.decodeFromString<Report>(body.toString(Charsets.UTF_8))
            }.getOrNull()
            if (report != null) return report to nonce
            log("Gateway fetch HTTP $s: decode failed")
            return null
        }
        log("Gateway attestation unavailable after 3 attempt(s)")
        return null
    }

    /** Parses a candidate-list body into an enclave set. */
    fun adoptCandidates(body: ByteArray, nonce: String, sealedKey: ByteArray): ModelCandidates.Listed? = ModelCandidates.enclaves(body, nonce, sealedKey)

    /**
     * The session's record fetcher: (baseUrl, apiKey, model, providerID, gpuNodeUrl) to the record
     * [fetch] assembles from the gateway, model and GPU evidence.
     */
    fun recordFetcher(
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray> = okHttp,
        log: (String) -> Unit = {},
    ): suspend (String, String, String, String, String) -> AttestationRecord = { baseUrl, apiKey, model, providerID, gpuNodeUrl ->
        fetchRecord(baseUrl, model, apiKey, providerID, gpuNodeUrl, http, log)
    }

    /** The direct host the endpoint directory lists for [model], or null. */
    suspend fun directBase(model: String): String? = NearAIModelCatalog.endpointDirectory.directBase(model)

    /** The model layer's compose file at its pinned commit, checked against [expectedSha256]. */
    suspend fun fetchModelLayerManifest(path: String, commit: String, expectedSha256: String): ModelLayerFetch =
        ProvenanceService.default.fetchModelLayerManifest(path, commit, expectedSha256)

    /** Races the direct enclave sources and the gateway; the first successful attestation wins. */
    suspend fun fetchModelAttestation(
        baseUrl: String,
        model: String,
        apiKey: String,
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
        directBase: suspend (String) -> String?,
        log: (String) -> Unit = {},
    ): ModelAttestationData? = ai.galdator.confidential.firstSuccess(
        directSources(model, directBase).map { source ->
            suspend { fetchModelAttestationDirect(source, model, apiKey, http, log) }
        } + listOf(suspend { fetchModelAttestationGateway(baseUrl, model, apiKey, http, log) })
    ) as ModelAttestationData?



    /** Uses the configured direct base for [model] if there is one, otherwise one
     *  candidate per host slug derived from the model name. */
    suspend fun directSources(
        model: String,
        directBase: suspend (String) -> String?,
    ): List<DirectSource> {
        val base = directBase(model)
        if (base != null) {
            return listOf(DirectSource(base, "direct", true))
        }
        return derivedDirectHostSlugs(model).map { slug ->
            DirectSource("https://$slug.completions.near.ai/v1", "direct?$slug", false)
        }
    }

    /** Fetches the Ed25519 model attestation from [endpoint], retrying on network
     *  failures, server errors and unusable reports with a capped exponential backoff.
     *  Client errors and a host serving a different model end the attempt with null. */
    suspend fun fetchModelAttestation(
        endpoint: String,
        includeModelParam: Boolean,
        expectedModel: String,
        apiKey: String,
        maxAttempts: Int,
        label: String,
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
        log: (String) -> Unit = {},
    ): ModelAttestationData? {
        val nonce = randomNonce()
        val url = attestationUrl(endpoint, nonce, "ed25519", if (includeModelParam) expectedModel else null)
        val attempts = maxOf(1, maxAttempts)
        for (attempt in 0 until attempts) {
            if (!coroutineContext.isActive) return null
            if (attempt > 0) {
                // 2s, 4s, then 8s between attempts
                delay(minOf((1L shl minOf(attempt - 1, 3)) * 2000L, 8000L))
                if (!coroutineContext.isActive) return null
            }
            val (status, body) = try {
                http(url, authHeaders(apiKey))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("[$label] model attestation attempt ${attempt + 1}: network request failed")
                continue
            }
            if (status >= 500) {
                log("[$label] model attestation attempt ${attempt + 1} HTTP $status: server error")
                continue
            }
            if (status >= 400) {
                log("[$label] model attestation HTTP $status: no attestation from this source")
                return null
            }
            val report = runCatching {
                json.decodeFromString(Ed25519Report.serializer(), String(body, Charsets.UTF_8))
            }.getOrNull()
            if (report == null) {
                log("[$label] model attestation attempt ${attempt + 1} HTTP $status: decode failed")
                continue
            }
            val servedModel = report.resolvedModelName
            if (servedModel != null && !servedModel.equals(expectedModel, ignoreCase = true)) {
                log("[$label] model attestation: host serves $servedModel, expected $expectedModel — rejected")
                return null
            }
            val keyHex = report.resolvedKey
            if (keyHex == null) {
                log("[$label] model attestation attempt ${attempt + 1} HTTP $status: signing_public_key missing")
                continue
            }
            val key = keyHex.hexToBytesOrNull()?.takeIf { it.size == 32 }
            if (key == null) {
                log("[$label] model attestation attempt ${attempt + 1}: invalid key hex")
                continue
            }
            val tdx = report.resolvedQuote?.let { quote ->
                runCatching { TdxQuoteVerifier.verify(quote) }.getOrNull()
            }
            val gpuArch = report.resolvedNvidiaPayload?.let { payload ->
                runCatching {
                    (Json.parseToJsonElement(payload).jsonObject["arch"] as? JsonPrimitive)?.contentOrNull
                }.getOrNull()
            }
            if (tdx != null) {
                // The signing key is bound when it fills the first 32 bytes of the quote's report data
                val reportData = tdx.measurements.reportData
                val keyBound = reportData.size >= 32 && reportData.copyOfRange(0, 32).contentEquals(key)
                log(
                    "[$label] model attestation: quote ${if (tdx.isVerified) "verified" else "FAILED"}" +
                        ", key bound: $keyBound, gpu: ${gpuArch ?: "nil"}"
                )
            }
            return ModelAttestationData(
                key,
                tdx,
                gpuArch,
                report.resolvedQuote,
                nonce,
                report.resolvedNvidiaPayload,
                report.resolvedOSImageHash,
                quoteLegString(listOf("report_data"), body),
                quoteLegString(listOf("info", "tcb_info", "app_compose"), body),
            )
        }
        log("[$label] model attestation: Ed25519 key unavailable after ${maxOf(1, maxAttempts)} attempt(s)")
        return null
    }

    /** Runs all [tasks] concurrently and returns the first successful result,
     *  cancelling the others. */
    suspend fun <T> firstSuccess(tasks: List<suspend () -> T>): T = coroutineScope {
        var pending: List<Deferred<Result<T>>> = tasks.map { task -> async { runCatching { task() } } }
        var lastError: Throwable? = null
        while (pending.isNotEmpty()) {
            val (done, outcome) = select<Pair<Deferred<Result<T>>, Result<T>>> {
                pending.forEach { deferred -> deferred.onAwait { deferred to it } }
            }
            if (outcome.isSuccess) {
                pending.forEach { it.cancel() }
                return@coroutineScope outcome.getOrThrow()
            }
            lastError = outcome.exceptionOrNull()
            pending = pending - done
        }
        throw lastError ?: NoSuchElementException("no tasks")
    }

    /** The address held in the first 20 bytes of the quote's report data, or null
     *  when the quote can't be parsed or those bytes are all zero. */
    private fun addressFromReportData(quoteHex: String?): String? {
        if (quoteHex == null) return null
        val quote = runCatching { QuoteParser.parseHex(quoteHex) }.getOrNull() ?: return null
        val reportData = quote.body.reportData
        if (reportData.size < 20) return null
        if (reportData.copyOfRange(0, 20).all { it == 0.toByte() }) return null
        return "0x" + reportData.copyOfRange(0, 20).toHex()
    }
    // Fetch the GPU attestation report in up to three attempts with
    // exponential backoff. The network layer is injected (http). A request
    // failure, a 5xx response, an undecodable body or a node serving another
    // model on a different direct host moves on to the next attempt; only an
    // HTTP 4xx response ends it as "no GPU attestation".
    suspend fun fetchGpuData(
        nodeUrl: String,
        apiKey: String,
        expectedModel: String,
        http: suspend (url: String, headers: Map<String, String>) -> Pair<Int, ByteArray>,
        directBase: suspend (model: String) -> String?,
        log: (String) -> Unit,
    ): GpuNodeData? {
        val maxAttempts = 3
        for (attempt in 0 until maxAttempts) {
            // Waits 1 s before the second attempt and 2 s before the third (1000 ms << (attempt -
            // 1)), so the longest total wait is 3 s.
            if (attempt > 0) delay(1_000L * (1L shl (attempt - 1)))
            // Each attempt uses a fresh nonce, and the returned data carries the nonce from the
            // attempt that succeeded.
            val nonce = randomNonce()
            val (status, data) = try {
                val attestUrl = attestationUrl(nodeUrl, nonce)
                http(attestUrl, authHeaders(apiKey))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log("GPU fetch attempt ${attempt + 1} failed for ${host(nodeUrl)}: ${e.message}")
                continue
            }
            if (status in 400..499) {
                log("GPU fetch HTTP $status: no GPU attestation")
                return null
            }
            // Any status below 400, including 3xx, falls through to decoding.
            if (status >= 500) {
                log("GPU fetch attempt ${attempt + 1} HTTP $status: server error")
                continue
            }
            val result = GpuNodeReport.decode(data)
            if (result == null) {
                log("GPU fetch attempt ${attempt + 1} HTTP $status — decode failed")
                continue
            }
            // The node's served model must match the request (case-insensitive)
            // unless the served and the expected model resolve to the same
            // direct host; otherwise the node is misrouted and rejected.
            val servedModel = result.modelName
            if (servedModel != null && !servedModel.equals(expectedModel, ignoreCase = true)) {
                val observedHost = directBase(servedModel)?.let { host(it) }
                val knownHost = directBase(expectedModel)?.let { host(it) }
                if (!gpuReportServesExpectedModel(result.modelName, expectedModel, knownHost, observedHost)) {
                    log("GPU node ${host(nodeUrl)} attempt ${attempt + 1} serves ${result.modelName}, expected $expectedModel — rejected (misrouted node)")
                    continue
                }
            }
            val tdxResult = result.intelQuote?.let {
                // A quote that fails verification yields a null tdxResult instead of failing the
                // attempt.
                runCatching { TdxQuoteVerifier.verify(it) }.getOrNull()
            }
            val signingAddr = result.signingAddress
                ?: addressFromReportData(result.intelQuote)
            val (composeUp, latestComposeUp) = result.composeUpTimestamps
            return GpuNodeData(
                result.arch,
                result.composeHash,
                result.composeManifest,
                result.latestModelFileHash,
                result.latestComposeUp?.file,
                result.latestComposeUp?.commit,
                result.latestComposeUp?.tag,
                composeUp,
                latestComposeUp,
                signingAddr,
                tdxResult,
                result.intelQuote,
                nonce,
                runCatching { Json.parseToJsonElement(String(data, Charsets.UTF_8)).jsonObject }.getOrNull(),
                result.reportData,
            )
        }
        // A run of failed attempts returns the same null as a 4xx response.
        return null
    }
    private fun host(url: String): String = try {
        URI(url).host ?: url
    } catch (_: Throwable) {
        url
    }
    // A node serves the expected model when either name is empty, the names
    // match (case-insensitive), or both models resolve to the same direct
    // host. If either host is unknown, a differing model is rejected.
    fun gpuReportServesExpectedModel(
        served: String?,
        expected: String,
        expectedModelHost: String?,
        servedModelHost: String?,
    ): Boolean {
        if (expected.isEmpty() || served.isNullOrEmpty()) return true
        if (served.equals(expected, ignoreCase = true)) return true
        // Two unknown hosts (both null) do not count as a match.
        return expectedModelHost != null && servedModelHost != null && expectedModelHost == servedModelHost
    }
    // Candidate direct-host slugs for a model id: the last non-empty path
    // segment, lowercased, with quantization/size/date suffixes stripped;
    // first with dots turned into hyphens, then with dots dropped, then as
    // is. Only letters, digits and hyphens are kept; duplicates are skipped.
    fun derivedDirectHostSlugs(model: String): List<String> {
        // For example, "org/Model-3.1-8B-fp8" gives "model-3.1-8b" after stripping, and the slugs
        // are ["model-3-1-8b", "model-318b"]. A model made only of slashes gives an empty list.
        val base = (model.split('/').lastOrNull { it.isNotEmpty() } ?: model).lowercase()
        // The trailing + strips stacked suffixes, so "x-bf16-2407" becomes "x".
        val stripped = base.replace(Regex("(-fp8|-fp16|-bf16|-int8|-int4|-a\\d+b|-\\d{4})+$"), "")
        val candidates = listOf(stripped.replace(".", "-"), stripped.replace(".", ""), stripped)
        val result = mutableListOf<String>()
        for (candidate in candidates) {
            val slug = candidate.filter { it.isLetterOrDigit() || it == '-' }
            if (slug.isNotEmpty() && slug !in result) result += slug
        }
        return result
    }

    // A direct attestation source: its base URL, a display label and whether
    // it is authoritative.
    data class DirectSource(val base: String, val label: String, val authoritative: Boolean)


    // Signed attestation report from the endpoint. Fields are OPTIONAL: any
    // top-level field that is absent is resolved from the first attestation
    // entry that exists.
    @Serializable
    data class Ed25519Report(
        @SerialName("model_name") val modelName: String? = null,
        @SerialName("signing_public_key") val signingPublicKey: String? = null,
        @SerialName("intel_quote") val intelQuote: String? = null,
        @SerialName("nvidia_payload") val nvidiaPayload: String? = null,
        @SerialName("info") val info: NodeInfo? = null,
        @SerialName("all_attestations") val allAttestations: List<ModelAttestation>? = null,
        @SerialName("model_attestations") val modelAttestations: List<ModelAttestation>? = null,
    ) {
        /** The attestation node, regardless of which list key carried it. */
        private val first: ModelAttestation?
            get() = allAttestations?.firstOrNull() ?: modelAttestations?.firstOrNull()
        /**
         * A present but empty all_attestations list counts as absent here, so the first entry then
         * comes from model_attestations. When both lists hold entries, only all_attestations is
         * read.
         */
        val resolvedModelName: String? get() = modelName ?: first?.modelName
        /**
         * Each field falls back independently, so one report can mix a top-level key with an
         * entry's quote. The result is null only when both sources lack it.
         */
        val resolvedKey: String? get() = signingPublicKey ?: first?.signingPublicKey
        val resolvedQuote: String? get() = intelQuote ?: first?.intelQuote
        val resolvedNvidiaPayload: String? get() = nvidiaPayload ?: first?.nvidiaPayload
        /** OS image hash from the report's own `info` object, or else from the
         * first attestation's `info` object. */
        val resolvedOSImageHash: String?
            get() = info?.osImageHash ?: first?.info?.osImageHash

        /**
         * Every field defaults to null, so JSON missing any key still decodes; callers must
         * null-check.
         */
        @Serializable
        data class ModelAttestation(
            @SerialName("model_name") val modelName: String? = null,
            @SerialName("signing_public_key") val signingPublicKey: String? = null,
            @SerialName("intel_quote") val intelQuote: String? = null,
            @SerialName("nvidia_payload") val nvidiaPayload: String? = null,
            val info: NodeInfo? = null
        )

        @Serializable
        data class NodeInfo(
            @SerialName("os_image_hash") val osImageHash: String? = null,
        )
    }

    // ── Gateway attestation (/v1/attestation/report) ──────────────────────────

    @Serializable
    data class GatewayAttestation(
        @SerialName("intel_quote") val intelQuote: String? = null,
        val info: Info? = null,
        @SerialName("signing_address") val signingAddress: String? = null,
        // report_data may be a hex string OR an array of integers — use JsonElement
        @SerialName("report_data") val reportDataField: kotlinx.serialization.json.JsonElement? = null,
    ) {
        /** Safe string accessor for report_data — returns null if it's an array. */
        val reportData: String?
            get() = (reportDataField as? kotlinx.serialization.json.JsonPrimitive)
                ?.let { if (it.isString) it.contentOrNull else null }
    }

    data class GpuNodeData(
        val arch: String?,
        val composeHash: String?,
        val composeManifest: String?,
        val modelFileHash: String?,
        val modelComposePath: String?,
        val modelComposeCommit: String?,
        val modelComposeTag: String?,
        val modelDeployedAt: String?,
        val modelPreviouslyDeployedAt: String?,
        val signingAddress: String?,
        val quoteVerification: TdxVerificationResult?,
        val intelQuote: String?,
        val nonce: String?,
        val report: JsonObject? = null,
        val advertisedReportData: String? = null,
    )


    /** JSON instance used to decode compose manager actions. */
    private val json = Json { configureJson(this) }

    // ─── GPU Node Attestation types ───────────────────────────────────────────

    /** Normalized result parsed from the full GPU node attestation JSON blob. */
    data class GpuNodeReport(
        val arch: String? = null,                // from nvidia_payload
        val composeHash: String? = null,         // from info.compose_hash
        val composeManifest: String? = null,     // app_compose from info.tcb_info
        val actions: List<CmAction> = emptyList(), // parsed compose_manager_attestation.actions
        val signingAddress: String? = null,
        val intelQuote: String? = null,
        val modelName: String? = null,
        val reportData: String? = null,
    ) {

        /**
         * The latest is the last compose_up in list order. Null if there is none.
         */
        val latestComposeUp: CmAction?
            get() = actions.lastOrNull { it.action == "compose_up" }

        /** Timestamps of the latest and the previous compose_up, if present */
        val composeUpTimestamps: Pair<String?, String?>
            get() {
                val composeUps = actions.filter { it.action == "compose_up" }.mapNotNull { it.timestamp }
                // Entries without a timestamp are dropped before indexing, so "previous" means the
                // previous timestamped one. With three timestamps [a, b, c] this yields (c, b).
                // With one, index -1 gives null, and with none, -2 gives null. getOrNull never
                // throws here.
                return composeUps.lastOrNull() to composeUps.getOrNull(composeUps.size - 2)
            }

        /**
         * Null when there is no compose_up or it carries no fileSha256.
         */
        val latestModelFileHash: String?
            get() = latestComposeUp?.fileSha256

        /** A single compose manager action from compose_manager_attestation. */
        @Serializable
        data class CmAction(
            val action: String? = null,
            val file: String? = null,
            val commit: String? = null,
            val tag: String? = null,
            val timestamp: String? = null,
            @SerialName("file_sha256") val fileSha256: String? = null,
        )

        companion object {
            /**
             * Returns null only when the bytes do not parse to a JSON object; otherwise a report
             * is always returned, possibly with every field null.
             */
            fun decode(data: ByteArray): GpuNodeReport? {
                val root = runCatching { Json.parseToJsonElement(String(data)).jsonObject }.getOrNull()
                    ?: return null

                // nvidia_payload may be a JSON-encoded string or an object
                val nvidiaPayloadElem = root["nvidia_payload"]
                // A string payload is parsed a second time; if it is not a JSON object, or the
                // value is JSON null, arch ends up null rather than failing the decode.
                val nvidiaPayloadObj: JsonObject? = when (nvidiaPayloadElem) {
                    is JsonPrimitive -> nvidiaPayloadElem.contentOrNull
                        ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
                    is JsonObject -> nvidiaPayloadElem
                    else -> null
                }

                // Parse info block
                val infoObj = root["info"] as? JsonObject

                // Parse compose_manager_attestation if present
                val cmAttestationObj = root["compose_manager_attestation"] as? JsonObject

                // Uses the configured json instance, unlike the plain Json used for the raw tree.
                val actions = (cmAttestationObj?.get("actions")?.let { actionsElem ->
                    runCatching {
                        // Decoding is all-or-nothing: one malformed entry or a non-array "actions"
                        // drops the whole list to empty, as does a missing key, so empty can mean
                        // either.
                        actionsElem.jsonArray.map { json.decodeFromJsonElement(CmAction.serializer(), it) }
                    }.getOrNull()
                } ?: emptyList())

                // Extract nested tcb_info for compose manifest
                val tcbInfo = infoObj?.get("tcb_info") as? JsonObject

                // Each field is kept only when it is a JSON string, so "model_name": 7 or true
                // gives null, the same as an absent key.
                return GpuNodeReport(
                    arch = nvidiaPayloadObj?.let { obj ->
                        (obj["arch"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                    },
                    composeHash = (infoObj?.get("compose_hash") as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    composeManifest = (tcbInfo?.get("app_compose") as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    actions = actions,
                    signingAddress = (root["signing_address"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    intelQuote = (root["intel_quote"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    modelName = (root["model_name"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                    reportData = (root["report_data"] as? JsonPrimitive)
                        ?.takeIf { it.isString }?.contentOrNull,
                )
            }
        }
    }

    /**
     * Every field defaults to null, so a response that leaves out any of these keys still decodes.
     */
    @Serializable
    data class Info(
        @SerialName("compose_hash") val composeHash: String? = null,
        @SerialName("os_image_hash") val osImageHash: String? = null,
        @SerialName("tcb_info") val tcbInfo: TcbInfo? = null,
    )

    data class ModelAttestationData(
        val ed25519PubKey: ByteArray,
        val quoteVerification: TdxVerificationResult?,
        val gpuArch: String?,
        val intelQuote: String?,
        val nonce: String?,
        val nvidiaPayload: String?,
        val osImageHash: String?,
        // The raw attestation fields the server *advertises*. Null when not provided.
        val advertisedReportData: String? = null,
        val appCompose: String? = null,
    )

    /**
     * Live [LimitedHttp] over the OkHttp client. Resolves the client per call.
     */
    class OkHttpAttestation(private val client: () -> OkHttpClient) :
        suspend (String, Map<String, String>) -> Pair<Int, ByteArray>, LimitedHttp {

        /**
         * Reads the whole body with no byte cap; only getLimited bounds the response size.
         */
        override suspend fun invoke(url: String, headers: Map<String, String>): Pair<Int, ByteArray> =
            callCancellable(client(), url, headers) { resp, _ -> resp.code to resp.body.bytes() }

        /**
         * Calls client() again, so each request uses whichever client the supplier returns at that
         * moment.
         */
        override suspend fun getLimited(url: String, headers: Map<String, String>, limit: Int) =
            AttestationService.getLimited(client(), url, headers, limit)
    }

    /**
     * No default, so decoding fails when gateway_attestation is absent.
     */
    @Serializable
    data class Report(
        @SerialName("gateway_attestation") val gatewayAttestation: GatewayAttestation
    )

    /**
     * Null defaults let JSON missing either key still decode.
     */
    @Serializable
    data class TcbInfo(
        val mrtd: String? = null,
        @SerialName("app_compose") val appCompose: String? = null
    )
}
