package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object AttestationService {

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
    }

}
