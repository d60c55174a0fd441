package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object AttestationService {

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
