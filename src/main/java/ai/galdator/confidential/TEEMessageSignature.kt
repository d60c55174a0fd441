package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Signed message text together with the signing address and algorithm.
 */
@Serializable
data class TEEMessageSignature(
    val text: String,
    val signature: String,
    @SerialName("signing_address") val signingAddress: String,
    @SerialName("signing_algo") val signingAlgo: String,
    @SerialName("signature_kind") val signatureKind: String? = null,
) {
    // A missing kind is treated as provider_tee; unrecognised values map to UNKNOWN.
    val kind: Kind
        get() {
            // A null kind defaults to provider_tee, and lowercasing makes the match
            // case-insensitive, so "Gateway" maps to GATEWAY.
            val raw = (signatureKind ?: "provider_tee").lowercase()
            // UNKNOWN is skipped so that it is only ever the fallback and never a matched value.
            return Kind.entries.firstOrNull { it != Kind.UNKNOWN && it.raw == raw } ?: Kind.UNKNOWN
        }

    enum class Kind(val raw: String) {
        PROVIDER_TEE("provider_tee"),
        GATEWAY("gateway"),
        UNKNOWN("unknown"),
    }
}
