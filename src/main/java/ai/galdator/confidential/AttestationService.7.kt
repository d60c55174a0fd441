package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object AttestationService {
    /**
     * No defaults here: decoding fails unless all five keys are present.
     */
    @Serializable
    data class Ed25519Report(
        @SerialName("model_name") private val modelName: String,
        @SerialName("signing_public_key") private val signingPublicKey: String,
        @SerialName("intel_quote") private val intelQuote: String,
        @SerialName("nvidia_payload") private val nvidiaPayload: String,
        private val info: NodeInfo
    ) {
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

}
