package ai.galdator.confidential

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.contentOrNull

/**
 * Fetches and validates TEE attestation for a confidential NEAR AI chat session.
 *
 * Two-step flow:
 *  1. [fetchGatewayAttestation] — Intel TDX quote from the NEAR AI gateway (live, best-effort)
 *  2. [fetchModelAttestations]  — enclave report binding + live signing key ECDSA check + NVIDIA GPU
 *
 * Also surfaces [fetchModels] and [fetchBalance] for wallet display.
 */
object AttestationService {

    /**
     * Result of preparing a confidential chat session. The constructor does not tie the fields
     * together: chatReady may be false while error is null, and balance, gatewayAttestor and
     * modelAttestor are each nullable on their own, so callers must check every field separately.
     */
    data class ConfidentialSession(
        val chatReady: Boolean,
        val balance: BalanceDetails?,
        val gatewayAttestor: String?,
        val modelAttestor: String?,
        val error: String?,
    )

    // ── Gateway attestation (/v1/attestation/report) ──────────────────────────

    @Serializable
    data class GatewayAttestation(
        @SerialName("intel_quote") val intelQuote: String? = null,
        val info: Info? = null,
        @SerialName("signing_address") val signingAddress: String? = null,
        // report_data may be a hex string OR an array of integers — use JsonElement
        @SerialName("report_data") val reportDataField: kotlinx.serialization.json.JsonElement? = null,
    ) {
        /** Safe string accessor for report_data — returns null if it's an array. */
        val reportData: String?
            get() = (reportDataField as? kotlinx.serialization.json.JsonPrimitive)
                ?.let { if (it.isString) it.contentOrNull else null }
    }
}
