package ai.galdator.confidential

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Fetches attestation reports. The HTTP fetchers are taken as parameters.
 */
object AttestationService {

    private val json = Json { ignoreUnknownKeys = true }

    private val okHttp: suspend (String, Map<String, String>) -> Pair<Int, ByteArray> = OkHttpAttestation {
        OkHttpClient.Builder()
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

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
                    4_000_000,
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
            return if (listed.isEmpty() || listed.size > 8) null else body to nonce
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
    fun adoptCandidates(body: ByteArray, nonce: String, sealedKey: ByteArray): ModelCandidates.Listed = ModelCandidates.enclaves(body, nonce, sealedKey)

    /**
     * A record fetcher that fetches and parses the reports itself, without checking their nonces.
     */
    fun recordFetcher(
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray> = okHttp,
        log: (String) -> Unit = {},
    ): suspend (String, String, String, String, String) -> AttestationRecord = { baseUrl, apiKey, model, _, _ ->
        coroutineScope {
            val upstream = async { fetchModelAttestation(baseUrl, model, apiKey, http, { baseUrl }, log) }
            val gateway = async { fetchGatewayAttestation(baseUrl, apiKey, http, log) }
            AttestationRecord.build(
                model,
                gateway.await()?.first,
                AttestationNonces.Evidence(upstream.await().report),
            )
        }
    }

    /** Races the direct enclave sources and the gateway; the first successful attestation wins. */
    suspend fun fetchModelAttestation(
        baseUrl: String,
        model: String,
        apiKey: String,
        http: suspend (String, Map<String, String>) -> Pair<Int, ByteArray>,
        directBase: suspend (String) -> String,
        log: (String) -> Unit = {},
    ): ModelAttestationData = firstSuccess(
        directSources(model, directBase).map { source ->
            suspend { directAttestation(source, model, apiKey, http, log) }
        } + listOf(suspend { gatewayModelAttestation(baseUrl, model, apiKey, http, log) })
    )

}
