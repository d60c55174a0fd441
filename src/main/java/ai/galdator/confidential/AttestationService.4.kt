package ai.galdator.confidential

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.text.Charsets

object AttestationService {

    private val json = Json { ignoreUnknownKeys = true }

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
}
