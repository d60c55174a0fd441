package ai.galdator.confidential

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.time.Instant

/**
 * Compose-manager quote from `gpu_node_report.compose_manager_attestation.quote`. Null when
 * absent.
 */
val AttestationRecord.managerQuote: String?
    get() = ((gpuNodeReport?.get("compose_manager_attestation") as? JsonObject)
        ?.get("quote") as? JsonPrimitive)
        ?.content

/**
 * A snapshot of one provider's attestation: the gateway, model and GPU TEE quotes with
 * their verification results, plus the signing-key material those quotes certify.
 */
data class AttestationRecord(
    val composeHash: String,
    val mrtd: String,
    val osImageHash: String,
    val intelQuote: String,
    val composeManifest: String?,
    val gpuArch: String?,
    val gpuNodeComposeHash: String?,
    val modelFileHash: String?,
    val signingAddress: String?,
    val gpuSigningAddress: String?,
    val modelEd25519PubKey: ByteArray?,
    val quoteVerification: TdxVerificationResult?,
    val gpuQuoteVerification: TdxVerificationResult?,
    val modelQuoteVerification: TdxVerificationResult?,
    val fetchedAt: Instant,
    val providerID: String,
    val modelOSImageHash: String? = null,
    val modelIntelQuote: String? = null,
    val gpuIntelQuote: String? = null,
    /** The request nonce this attestation was fetched with, as hex; [nonceEchoed] checks
     *  the gateway quote's report-data against it. */
    val gatewayNonce: String? = null,
    /** The nonces the model and GPU quotes are checked against. */
    val modelNonce: String? = null,
    val gpuNonce: String? = null,
    /** The NVIDIA GPU attestation payload. */
    val nvidiaPayload: String? = null,
    /** The report-data hex the provider advertised for the gateway, model and GPU quotes. */
    val gatewayAdvertisedReportData: String? = null,
    val modelAdvertisedReportData: String? = null,
    val gpuAdvertisedReportData: String? = null,
    /** The other enclaves listed for this model with their check results, and whether
     *  fetching that list failed. */
    val modelCandidates: ModelCandidates.Listed? = null,
    val modelCandidatesListFailed: Boolean = false,
    /** The compose manifests served by the model and GPU nodes, checked against their
     *  quotes' mr_config_id, and the path of the model's compose file. */
    val modelComposeManifest: String? = null,
    val gpuNodeComposeManifest: String? = null,
    val modelComposePath: String? = null,
    /** Commit and version tag of the model's compose source. */
    val modelComposeCommit: String? = null,
    val modelComposeTag: String? = null,
    /** The GPU node's host. */
    val gpuNodeHost: String? = null,
    /** When the model's config was deployed, and when the one before it was; shown by
     *  [deploymentCaption]. */
    val modelDeployedAt: String? = null,
    val modelPreviouslyDeployedAt: String? = null,
    /** The model name this enclave serves. */
    val model: String? = null,
    /** The GPU node's attestation report as JSON. */
    val gpuNodeReport: JsonObject? = null
) {
    /** Provenance line for the deployed config, or null without a usable deploy date. */
    val deploymentCaption: String?
        get() = deploymentCaption(signed = true)

    /** [signed] adds the "signed " qualifier to the action-log source. */
    fun deploymentCaption(signed: Boolean): String? {
        val deployed = modelDeployedAt ?: return null
        // The first 10 characters of an ISO-8601 timestamp are its calendar date. Anything shorter
        // can't hold one, so there is no caption.
        if (deployed.length < 10) return null
        var s = "config deployed ${deployed.take(10)}"
        // A previous deploy time shorter than 10 characters is dropped, while the current date is
        // still shown.
        modelPreviouslyDeployedAt?.takeIf { it.length >= 10 }?.let {
            s += " · previous ${it.take(10)}"
        }
        val qualifier = if (signed) "signed " else ""
        return "$s · per the ${qualifier}action log"
    }

    /** Byte-compare of the gateway quote's `report_data` (first 20 bytes) against the
     *  advertised signing address. Null when there is no quote or no address; false when
     *  the address doesn't parse as 20 bytes or doesn't match. */
    val signingKeyBoundToHardware: Boolean?
        get() {
            val quote = quoteVerification ?: return null
            // An empty address is treated like a missing one, giving null rather than false.
            val addr = signingAddress.orEmpty().takeIf { it.isNotEmpty() } ?: return null
            val rd = quote.measurements.reportData
            val stripped = addr.removePrefix("0x")
            val addrBytesOrNull = hexToBytesOrNull(stripped)
            // Hex that doesn't parse gives false, not null, because an address was supplied but
            // can't match.
            val addrBytes = addrBytesOrNull ?: return false
            // An address is 20 bytes: "0x" plus 40 hex characters. Only the first 20 report-data
            // bytes are compared, and the rest are ignored.
            if (addrBytes.size != 20 || rd.size < 20) return false
            return rd.copyOfRange(0, 20).contentEquals(addrBytes)
        }

    /** Whether any listed enclave for this model failed its check. */
    val candidatesBroken: Boolean
        get() = modelCandidates?.enclaves?.any { it.result != ModelCandidates.Result.Clean } ?: false

    /** A one-line reason sentence for a mismatch listing, or null when there's no mismatch. */
    val candidatesReason: String?
        get() {
            // Only the first non-clean enclave picks the sentence. If that one isn't a Mismatch,
            // this is null even though candidatesBroken is true.
            val result = modelCandidates?.enclaves?.firstOrNull { it.result != ModelCandidates.Result.Clean }?.result
                ?: return null
            val mismatch = result as? ModelCandidates.Result.Mismatch ?: return null
            // Any other Why value falls through to the generic sentence.
            return when (mismatch.why) {
                ModelCandidates.Why.KEY_DIFFERS ->
                    "near.ai lists an enclave for this model that holds a different key."
                ModelCandidates.Why.KEY_PROVIDER_DIFFERS ->
                    "near.ai's enclaves for this model name different key services for the same key."
                ModelCandidates.Why.BOOT_LOG ->
                    "another enclave near.ai lists for this model runs code its boot log doesn't match."
                else -> "another enclave near.ai lists for this model failed verification."
            }
        }

    /** Byte-compare of the GPU quote's `report_data` against the GPU signing address; true
     *  only if that quote also verified. Null when either the address or quote is absent. */
    val gpuSigningKeyBoundToHardware: Boolean?
        get() {
            val quote = gpuQuoteVerification ?: return null
            val addr = gpuSigningAddress.orEmpty().takeIf { it.isNotEmpty() } ?: return null
            val rd = quote.measurements.reportData
            val stripped = addr.removePrefix("0x")
            val addrBytesOrNull = hexToBytesOrNull(stripped)
            val addrBytes = addrBytesOrNull ?: return false
            if (addrBytes.size != 20 || rd.size < 20) return false
            // Unlike the gateway check, a matching GPU address is not enough here: the quote must
            // also report isVerified.
            return rd.copyOfRange(0, 20).contentEquals(addrBytes) &&
                quote.isVerified
        }

    /** Byte-compare the E2EE key against the first 32 bytes of the model TEE quote's
     *  `report_data`. Null when the key is missing or not 32 bytes, or there's no model
     *  quote. */
    val e2eeKeyInModelReportData: Boolean?
        get() {
            val quote = modelQuoteVerification ?: return null
            val e2ee = modelEd25519PubKey ?: return null
            // A key of the wrong size means the check can't be made, so the result is null. A
            // report-data too short to hold 32 bytes gives false instead.
            if (e2ee.size != 32) return null
            val rd = quote.measurements.reportData
            if (rd.size < 32) return false
            return rd.copyOfRange(0, 32).contentEquals(e2ee)
        }

    /** True when the E2EE key is in the model quote's `report_data` and that quote
     *  verified. Null when that can't be checked. */
    val e2eeKeyBoundToModelTEE: Boolean?
        get() {
            val inEnclave = e2eeKeyInModelReportData ?: return null
            // A key absent from the report-data settles the answer as false without consulting
            // verification.
            if (!inEnclave) return false
            val quote = modelQuoteVerification ?: return false
            return quote.isVerified
        }

    /** Whether a compose-node leg ran its compose: its quote's mr_config_id carries
     *  the sha256 of the compose manifest the node served. Null when the leg has no
     *  quote or no served manifest. */
    private fun nodeBootedCompose(result: TdxVerificationResult?, manifest: String?): Boolean? {
        // An empty served manifest counts as absent, so that leg is skipped rather than failed.
        if (result == null || manifest.isNullOrEmpty()) return null
        return QuoteChecks.mrConfigCommits(result.measurements.mrConfigId, sha256Hex(manifest))
    }

    /** Whether every compose node that can be tested booted the compose it served.
     *  Null when no leg can be tested. */
    val modelNodesBootedTheirCompose: Boolean?
        get() {
            // Legs that can't be tested drop out, and the rest must all pass. For example, a
            // passing model leg plus an untestable GPU leg gives true.
            val legs = listOfNotNull(
                nodeBootedCompose(modelQuoteVerification, modelComposeManifest),
                nodeBootedCompose(gpuQuoteVerification, gpuNodeComposeManifest),
            )
            // Without this check, all() on an empty list would return a vacuous true.
            if (legs.isEmpty()) return null
            return legs.all { it }
        }

    /** Whether the served compose manifest hashes to [composeHash] and the gateway quote's
     *  mr_config_id commits that hash. False also when a compose node didn't boot its
     *  compose; null when it can't be tested (no manifest, no hash or no quote). */
    val codeIdentityVerified: Boolean?
        get() {
            // A compose node that failed its boot check yields false before anything else is
            // examined, even when the gateway manifest or quote is missing and the result would
            // otherwise be null. A null from the nodes doesn't block the gateway check.
            modelNodesBootedTheirCompose?.let { if (!it) return false }
            val manifest = composeManifest?.takeIf { it.isNotEmpty() } ?: return null
            if (composeHash.isEmpty()) return null
            val result = quoteVerification ?: return null
            // Only composeHash is lowercased before comparing. The digest string from sha256Hex is
            // used as produced.
            val digestMatches = sha256Hex(manifest) == composeHash.lowercase()
            if (!digestMatches) return false
            return QuoteChecks.mrConfigCommits(result.measurements.mrConfigId, composeHash)
        }

    /** Whether the gateway's and each compose TEE's quote echoed the request nonce in its
     *  report-data. False on any leg means a quote didn't answer this request. Null when
     *  no leg can be checked. */
    val nonceEchoed: Boolean?
        get() {
            val legs = listOfNotNull(
                nonceMatches(gatewayNonce, quoteVerification),
                nonceMatches(modelNonce, modelQuoteVerification),
                nonceMatches(gpuNonce, gpuQuoteVerification),
            )
            // With no leg checkable, this returns null rather than the vacuous true from all().
            if (legs.isEmpty()) return null
            return legs.all { it }
        }

    private fun nonceMatches(nonce: String?, verification: TdxVerificationResult?): Boolean? {
        if (nonce == null || verification == null) return null
        val rd = verification.measurements.reportData
        // The nonce is the upper half of the report-data; a shorter report-data can't hold
        // it — false, the same verdict as any echo mismatch, not null.
        if (rd.size < 64) return false
        // Bytes 32 to 63 of the report-data are hex-encoded and compared as strings. Only the
        // nonce is lowercased, so a nonce still carrying a "0x" prefix never matches.
        val reportNonce = toHex(rd.copyOfRange(32, 64))
        return reportNonce == nonce.lowercase()
    }

    /** Human-readable GPU model derived from the attestation architecture tag. */
    val gpuModelName: String?
        get() {
            // The tag is uppercased first, so matching ignores case.
            val arch = gpuArch?.uppercase() ?: return null
            when (arch) {
                "HOPPER" -> return "NVIDIA H100"
                "BLACKWELL" -> return "NVIDIA B200"
                "ADA" -> return "NVIDIA L40S"
                "AMPERE" -> return "NVIDIA A100"
            }
            // Unknown tags are title-cased word by word. For example, "grace hopper" becomes
            // "Grace Hopper". Splitting on single spaces keeps empty words, so runs of spaces
            // survive.
            val clean = arch.lowercase().split(' ').joinToString(" ") { word ->
                if (word.isEmpty()) word else word.substring(0, 1).uppercase() + word.substring(1)
            }
            return "NVIDIA $clean"
        }

    companion object {
        private const val NEAR_AI_PRESET_ID = "A0000000-0000-0000-0000-000000000001"

        private const val PREVIEW_SIGNING_ADDRESS = "0x4a8b3f2e9d1c7a5e2b0f8d3c6e1a4b7f2e9d1c7a"

        /** Preview record with stub quote verifications: the gateway quote binds the signing
         *  address and commits the compose manifest's hash, the model quote binds the E2EE key. */
        val preview: AttestationRecord by lazy {
            // 32 bytes, the only size e2eeKeyInModelReportData accepts.
            val modelEd25519PubKey = ByteArray(32) { 0xAB.toByte() }
            val manifest = """
                services:
                  cloud-api:
                    image: nearaidev/cloud-api@sha256:ac8a539ce1ac9ae3ebd0dfcffdba18effaaedfa69685fce220e3b3a35357e326
                  dstack-service-mesh:
                    image: nearaidev/dstack-vpc@sha256:03bd4b222d07059af91fc3d2aa851026cecbecf719ba7423616058272db57b2c
                    ports:
                      - "443:443"
                  ingress:
                    image: nearaidev/cvm-ingress@sha256:2d5d9d4fe317ae6f04fe8a46f61fecfadc14bb75dceca06ae51dc2e9621fc34d
            """.trimIndent()
            // The hash is taken from the manifest itself, so codeIdentityVerified's digest
            // comparison passes for this preview.
            val composeHash = sha256Hex(manifest)
            // mr_config_id: a 0x01 version byte, the compose hash, then zero padding to 48 bytes.
            val mrConfigId = hexToBytes("01$composeHash") + ByteArray(15)
            // The address in the first 20 report-data bytes makes signingKeyBoundToHardware true.
            val quoteVerification = mockVerification(
                reportData = reportDataWithAddress(PREVIEW_SIGNING_ADDRESS),
                mrConfigId = mrConfigId
            )
            // This record has no model compose manifest and no GPU quote. Both compose legs are
            // therefore untestable, modelNodesBootedTheirCompose is null, and the gateway check
            // decides codeIdentityVerified.
            val modelQuoteVerification = mockVerification(reportData = reportDataWithKey(modelEd25519PubKey))
            val modelMRTD = "f06dfda6dce1cf904d4e2bab1dc370634cf95cefa2ceb2de2eee127c9382698090d7a4a13e14c536"
            val modelOSHash = "da9a3d5cc196a1a76d953fb27069be428ddf60a1ce10b0534c3cf968d3053fde"
            val modelIntelQuote = "04020000000000000a0013000000000043414c00000000005c5c9eb4e7ff3b2a"
            val gpuNodeManifest = """
                services:
                  compose-manager:
                    image: nearaidev/compose-manager@sha256:b487f391aabbccddeeff001122334455667788990011223344556677889900aa
                    pid: host
                  launcher:
                    image: nearaidev/compose-manager-launcher@sha256:6e035c8faabbccddeeff001122334455667788990011223344556677889900bb
                  datadog:
                    image: datadog/agent:7.55.0
                    volumes:
                      - /var/run/docker.sock:/var/run/docker.sock:ro
                      - /var/lib/docker/containers:/var/lib/docker/containers:ro
                  otelcol:
                    image: otel/opentelemetry-collector-contrib:0.98.0
                    volumes:
                      - /var/lib/docker/containers:/var/lib/docker/containers:ro
            """.trimIndent()
            // Inside lazy, Instant.now() is read once, on first access, and kept for the life of
            // the process. No nonces are set, so nonceEchoed is null.
            return@lazy AttestationRecord(
                composeHash = composeHash,
                mrtd = modelMRTD,
                osImageHash = modelOSHash,
                intelQuote = modelIntelQuote,
                composeManifest = manifest,
                gpuArch = "HOPPER",
                gpuNodeComposeHash = "242a62724303cc32f364da0fc92738706b0078e7587821b7ba3e75488223797b",
                modelFileHash = "ae5fa3a8ee2e826bf2a089dadda7270032dd358b8c2af67844e143951baeee5e",
                signingAddress = PREVIEW_SIGNING_ADDRESS,
                gpuSigningAddress = "0x614bc66ff0407dbb70b9c7ca1f5e983e4a02c921",
                modelEd25519PubKey = modelEd25519PubKey,
                quoteVerification = quoteVerification,
                gpuQuoteVerification = null,
                modelQuoteVerification = modelQuoteVerification,
                fetchedAt = Instant.now(),
                providerID = NEAR_AI_PRESET_ID,
                modelOSImageHash = "9b69bb1698bacbb6985409a2c272bcb892e09cdcea63d5399c6768b67d3ff677",
                gpuNodeComposeManifest = gpuNodeManifest,
                modelComposePath = "prod/GLM-5.1-SGL-AWQ-TP4.yaml",
                modelComposeCommit = "c545c95545dba47d8bea293aaae317089ea52f4d",
                modelComposeTag = "v0.0.296",
                modelDeployedAt = "2026-07-16T22:16:29.773189510+00:00",
                modelPreviouslyDeployedAt = "2026-07-12T09:41:03.000000000+00:00",
                model = "zai-org/GLM-5.1-FP8"
            )
        }

        /** Preview record with less evidence: no compose manifest, no E2EE key and no model or
         *  GPU quote; only the gateway quote binds the signing address. */
        val previewDegraded: AttestationRecord by lazy {
            // The all-zero default mr_config_id is never reached here. With no manifest,
            // codeIdentityVerified returns null first.
            val quoteVerification = mockVerification(reportData = reportDataWithAddress(PREVIEW_SIGNING_ADDRESS))
            return@lazy AttestationRecord(
                composeHash = "3a5b9747bc6731c5de6c6d6740c3c37cc4522a935b1655e2b757d81089df31f0",
                mrtd = "f06dfda6dce1cf904d4e2bab1dc370634cf95cefa2ceb2de2eee127c9382698090d7a4a13e14c536",
                osImageHash = "da9a3d5cc196a1a76d953fb27069be428ddf60a1ce10b0534c3cf968d3053fde",
                intelQuote = "04020000000000000a0013000000000043414c00000000005c5c9eb4e7ff3b2a",
                composeManifest = null,
                gpuArch = "HOPPER",
                gpuNodeComposeHash = "242a62724303cc32f364da0fc92738706b0078e7587821b7ba3e75488223797b",
                modelFileHash = "ae5fa3a8ee2e826bf2a089dadda7270032dd358b8c2af67844e143951baeee5e",
                signingAddress = PREVIEW_SIGNING_ADDRESS,
                gpuSigningAddress = "0x614bc66ff0407dbb70b9c7ca1f5e983e4a02c921",
                modelEd25519PubKey = null,
                quoteVerification = quoteVerification,
                gpuQuoteVerification = null,
                modelQuoteVerification = null,
                fetchedAt = Instant.now(),
                providerID = NEAR_AI_PRESET_ID,
                modelOSImageHash = "9b69bb1698bacbb6985409a2c272bcb892e09cdcea63d5399c6768b67d3ff677",
                model = "zai-org/GLM-5.1-FP8"
            )
        }

        /** Hex SHA-256 of a string's UTF-8 bytes. */
        internal fun sha256Hex(text: String): String {
            // The hash covers the exact UTF-8 text, so manifests built with trimIndent hash the
            // text after the common indent and the leading and trailing blank lines are removed.
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            return toHex(digest)
        }

        /** Stub verification result for the previews, carrying the given report data and
         *  mr_config_id. */
        private fun mockVerification(
            reportData: ByteArray,
            mrConfigId: ByteArray = ByteArray(48),
            signatureValid: Boolean = true,
            certChainValid: Boolean = true,
            certChainError: String? = null
        ): TdxVerificationResult {
            return TdxVerificationResult(
                measurements = TdxMeasurements.stub(reportData = reportData, mrConfigId = mrConfigId),
                signatureValid = signatureValid,
                certChainValid = certChainValid,
                certChainError = certChainError
            )
        }

        /** 64-byte `report_data` starting with the bytes of the given hex address (at most
         *  32 bytes). */
        private fun reportDataWithAddress(hex: String): ByteArray {
            // 64 bytes, so nonceMatches can reach the 32-to-63 slice. The upper half stays zero.
            val data = ByteArray(64)
            // Hex that doesn't parse leaves the report-data all zero rather than failing.
            val addr = hexToBytesOrNull(hex.removePrefix("0x"))
            if (addr != null) {
                // The copy is capped at 32 bytes so a long hex value never runs into the nonce
                // half. A 20-byte address fills bytes 0 to 19, and the rest stay zero.
                val n = minOf(addr.size, 32)
                addr.copyInto(data, destinationOffset = 0, startIndex = 0, endIndex = n)
            }
            return data
        }

        /** 64-byte `report_data` starting with the key (at most 32 bytes). */
        private fun reportDataWithKey(key: ByteArray): ByteArray {
            val data = ByteArray(64)
            // As with the address, at most 32 bytes are copied and the rest stay zero.
            key.copyInto(data, destinationOffset = 0, startIndex = 0, endIndex = minOf(key.size, 32))
            return data
        }
    }
}
