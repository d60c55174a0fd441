package ai.galdator.confidential

import java.net.URI
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object AttestationService {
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

    @Serializable
    data class Ed25519Report(
        @SerialName("model") val modelName: String,
        @SerialName("signing_public_key") val signingPublicKey: String,
        @SerialName("intel_quote") val intelQuote: String,
        @SerialName("nvidia_payload") val nvidiaPayload: String,
        val info: NodeInfo,
        @SerialName("all_attestations") val allAttestations: List<ModelAttestation>,
        @SerialName("model_attestations") val modelAttestations: List<ModelAttestation>? = null,
    )
}
