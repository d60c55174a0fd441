package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

class AttestationService {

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

    /**
     * The JSON keys are the SerialName values. The Kotlin property names differ from them.
     */
    @Serializable
    class GpuNodeReport(
        @SerialName("tee_arch") val arch: String?,
        @SerialName("tdx_compose_hash") val composeHash: String?,
        @SerialName("tdx_compose_manifest") val composeManifest: String?,
        val actions: List<CmAction>,
        @SerialName("attestation_signing_address") val signingAddress: String?,
        @SerialName("intel_quote") val intelQuote: String?,
        @SerialName("model_name") val modelName: String?,
        @SerialName("report_data") val reportData: String? = null,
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
    }

}
