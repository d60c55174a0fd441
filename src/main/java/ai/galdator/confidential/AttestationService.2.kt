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

@Serializable
data class AttestationRecord(
    val timestamp: String,
    val model: String,
    val status: AttestationStatus,
    val report: TinfoilAttestationReport? = null,
    val error: String? = null,
) {
    /** `report.report.body.certVerifiedAt`, the time the enclave bound this evidence to the TLS cert. */
    val certVerifiedAt: String? get() = report?.report?.body?.certVerifiedAt

    /** `report.report.body.osImageHash`. */
    val osImageHash: String? get() = report?.report?.body?.osImageHash

    /** Hardware-platform key from TDX quote `platform:os@sha256:<hex>#model=<model>`. */
    val hardwarePlatform: String? get() {
        // Uses the first event-log entry that has a first element, e.g.
        // "platform:P@sha256:ab#model=M" gives "P".
        val event = report?.quote?.eventLog?.firstNotNullOfOrNull { it.firstOrNull() } ?: return null
        if (!event.startsWith("platform:")) return null
        val at = event.indexOf('@')
        val hash = event.indexOf("#model=")
        // "@" must come before "#model=", or the tag counts as malformed.
        if (at == -1 || hash == -1 || hash < at) return null
        return event.substring("platform:".length, at).trim().takeIf { it.isNotEmpty() }
    }

    /** `#model=<model>` from the TDX platform event; null on missing/malformed tag. */
    val hardwareModel: String? get() {
        // Unlike hardwarePlatform, this does not require the "platform:" prefix; "x#model= M "
        // gives "M".
        val event = report?.quote?.eventLog?.firstNotNullOfOrNull { it.firstOrNull() } ?: return null
        val prefix = "#model="
        val i = event.indexOf(prefix)
        return if (i == -1) null else event.substring(i + prefix.length).trim().takeIf { it.isNotEmpty() }
    }

    /** Node count from the NVIDIA payload. */
    val gpuCount: Int? get() = report?.nvidiaPayload?.nodeCount

    /** `measurement.type` — attestation format. */
    val teeMeasurementType: String? get() = report?.measurement?.type

    /** `report.domain`, the attested endpoint. */
    val endpointUrl: String? get() = report?.domain
}

enum class AttestationStatus { HPKE_PINNED, UNVERIFIED, FAILED }

/** The body exceeded the read limit and was abandoned before being buffered whole. */
class HttpBodyTooLarge : IOException("response body exceeded the cap")

object AttestationService {

    const val MAX_LISTED_ENCLAVES = 8

    const val MAX_LIST_BYTES = 4_000_000

    /**
     * Unknown keys are ignored so extra report fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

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
        val timestamp = now().toString()
        // A GPU node URL wins, then the directory entry for the provider, then baseUrl.
        val base = gpuNodeUrl ?: directBase(providerID) ?: baseUrl
        val url = attestationUrl(base, randomNonce(), model = model.takeIf { it.isNotEmpty() })
        log("attestation: GET $url")
        // The timeout covers the whole HTTP exchange, and expiry is reported as "timed out".
        val response = withTimeoutOrNull(modelWaitMs) { http(url, authHeaders(apiKey)) }
        when {
            response == null -> AttestationRecord(timestamp, model, AttestationStatus.FAILED, error = "timed out")
            // The body is never parsed here, so success yields UNVERIFIED and this path never
            // returns HPKE_PINNED.
            response.first !in 200..299 ->
                AttestationRecord(timestamp, model, AttestationStatus.FAILED, error = "HTTP ${response.first}")
            else -> AttestationRecord(timestamp, model, AttestationStatus.UNVERIFIED)
        }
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

}
