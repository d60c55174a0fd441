package ai.galdator.inference

import ai.galdator.confidential.ResponseVerification
import java.time.Instant

/**
 * The provenance record for one turn: what left the device and what came back.
 */
data class TurnReport(
    /** The request URL, if any. */
    val url: String? = null,

    /** The transport headers sent with the request. */
    val requestHeaders: Map<String, String>? = null,
    /** The prepared request body as sent on the wire. */
    val requestBodyJson: String? = null,
    /** Plaintext provenance of the sealed body; null when the turn wasn't sealed. */
    val sealedBodyJson: String? = null,

    /** Whether end-to-end encryption was active for this turn. */
    val isE2eeActive: Boolean = false,

    val firstTokenAt: Instant? = null,
    val firstVisibleTokenAt: Instant? = null,
    val promptBudget: PromptBudget? = null,
    val providerName: String? = null,
    val executedToolCalls: List<ToolCallRecord> = emptyList(),

    /** The attestation re-check, performed lazily on demand. */
    val verify: (suspend () -> ResponseVerification)? = null,

    /** Statistics for a local turn. */
    val localStats: LocalTurnStats? = null,

    val responseAt: Instant? = null,
    val promptTokens: Int? = null,
    val cachedPromptTokens: Int? = null,
    /** Phase timings for the turn. */
    val phases: List<TurnPhase> = emptyList(),
)
