package ai.galdator.confidential

import java.io.IOException
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/** Runs the optional fetches in parallel and assembles one [AttestationRecord]. */
internal suspend fun CoroutineScope.fetchAttestationRecord(
    gpuNodeUrl: String?, model: String, baseUrl: String, apiKey: String,
    http: HttpClient, log: (String) -> Unit, now: () -> Instant, providerID: String,
    directBase: suspend (String) -> String?, modelWaitMs: Long,
): AttestationRecord {
    // Start the GPU and model fetches concurrently with the gateway fetch.
    val gpuTask = gpuNodeUrl?.let {
        async { fetchGpuTask(it, apiKey, model, http, directBase, log) }
    }
    // The model attestation is only fetched when a model is named.
    val modelTask = if (model.isNotEmpty()) {
        async { fetchModelAttTask(baseUrl, model, apiKey, http, directBase, log) }
    } else null
    // The gateway fetch runs on this coroutine while the GPU and model tasks proceed alongside it.
    val gw = AttestationService.fetchGatewayAttestation(baseUrl, apiKey, http, log)
    // Unlike the model task, the GPU task is awaited with no time limit.
    val gpu = gpuTask?.await()
    // Don't wait forever on a slow model: on timeout, cancel it and use the rest.
    val modAtt = modelTask?.run {
        // withTimeoutOrNull gives null both on timeout and when the task itself returns null;
        // cancel() on a finished task does nothing, so both end as no model evidence.
        val v = withTimeoutOrNull(modelWaitMs) { await() }
        if (v == null) cancel()
        v
    }

    log("fetch() results: gateway=${if (gw != null) "ok" else "unavailable"}, " +
            "modelAtt=${if (modAtt != null) "key present" else "unavailable"}, gpu=${gpu != null}")

    // If there is no evidence at all, fail with an error instead of returning
    // an empty "unknown" result.
    if (gw == null && modAtt == null && gpu == null) {
        throw IOException(
            "Attestation fetch failed: no evidence from the gateway, the model node, " +
                "or the GPU node")
    }

    val ga = gw?.first?.gatewayAttestation

    // The signing key comes only from the model attestation.
    val signingPublicKey = modAtt?.ed25519PubKey

    // The candidate list is only tried when a model and its key are known.
    var modelListed: ModelCandidates.Listed? = null
    // Reported below as true only when the list was requested and nothing was adopted.
    var modelListedAttempted = false
    if (model.isNotEmpty() && signingPublicKey != null) {
        modelListedAttempted = true
        AttestationService.candidateList(baseUrl, model, apiKey, http)?.let { (listBody, listText) ->
            modelListed = AttestationService.adoptCandidates(listBody, listText, signingPublicKey)
        }
    }

    // An absent or empty quote skips verification; an exception from the verifier leaves
    // quoteResult null instead of failing the whole record.
    val quoteResult = ga?.intelQuote?.takeIf { it.isNotEmpty() }?.let {
        runCatching { TdxQuoteVerifier.verify(it) }.getOrNull()
    }
    // Missing gateway fields become empty strings, and gpuArch prefers the model attestation's
    // value over the GPU node's. The gpuNodeUrl!! cannot throw, since gpu is non-null only when
    // gpuTask was started from a non-null gpuNodeUrl.
    return AttestationRecord(
        composeHash = ga?.info?.composeHash ?: "",
        mrtd = ga?.info?.tcbInfo?.mrtd ?: "",
        osImageHash = ga?.info?.osImageHash ?: "",
        intelQuote = ga?.intelQuote ?: "",
        composeManifest = ga?.info?.tcbInfo?.appCompose,
        gpuArch = modAtt?.gpuArch ?: gpu?.arch,
        gpuNodeComposeHash = gpu?.composeHash,
        modelFileHash = gpu?.modelFileHash,
        signingAddress = ga?.signingAddress,
        gpuSigningAddress = gpu?.signingAddress,
        modelEd25519PubKey = signingPublicKey,
        quoteVerification = quoteResult,
        gpuQuoteVerification = gpu?.quoteVerification,
        modelQuoteVerification = modAtt?.quoteVerification,
        fetchedAt = now(),
        providerID = providerID,
        modelOSImageHash = modAtt?.osImageHash,
        modelIntelQuote = modAtt?.intelQuote,
        gpuIntelQuote = gpu?.intelQuote,
        gatewayNonce = gw?.second,
        modelNonce = modAtt?.nonce,
        gpuNonce = gpu?.nonce,
        nvidiaPayload = modAtt?.nvidiaPayload,
        gatewayAdvertisedReportData = ga?.reportData,
        modelAdvertisedReportData = modAtt?.advertisedReportData,
        gpuAdvertisedReportData = gpu?.advertisedReportData,
        modelCandidates = modelListed,
        modelCandidatesListFailed = modelListedAttempted && modelListed == null,
        modelComposeManifest = modAtt?.appCompose,
        gpuNodeComposeManifest = gpu?.composeManifest,
        modelComposePath = gpu?.modelComposePath,
        modelComposeCommit = gpu?.modelComposeCommit,
        modelComposeTag = gpu?.modelComposeTag,
        gpuNodeHost = gpu?.let { runCatching { URI(gpuNodeUrl!!).host }.getOrNull() },
        modelDeployedAt = gpu?.modelDeployedAt,
        modelPreviouslyDeployedAt = gpu?.modelPreviouslyDeployedAt,
        model = model,
        gpuNodeReport = gpu?.report,
    )
}
