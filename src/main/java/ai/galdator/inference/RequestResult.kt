package ai.galdator.inference

import ai.galdator.confidential.ResponseVerification
import java.time.Instant

/**
 * Outcome of one request as sent and received. Fields without defaults must be given at every
 * construction site, while the defaulted sealed body, timings, budget, stats and phases may be
 * left out.
 */
data class RequestResult(
    val url: String?,
    val requestHeaders: Map<String, String>?,
    val requestBodyJson: String?,
    /** The sealed body as transmitted. Null when no envelope was used. */
    val sealedBodyJson: String? = null,
    val responseBody: String?,
    val toolCalls: List<ToolCallRecord>,
    val outputTokens: Int?,
    /** Arrival time of the first streamed token. */
    val firstTokenAt: Instant? = null,
    /** Arrival time of the first token the user actually saw. */
    val firstVisibleTokenAt: Instant? = null,
    val promptBudget: PromptBudget? = null,
    val teeVerification: ResponseVerification?,
    /** Whether this request actually went through the sealed envelope. */
    val isE2eeActive: Boolean,
    /** On-device stats for the turn, if any. */
    val localStats: LocalTurnStats? = null,
    /** Timestamped milestones of the turn's internals. Empty when nothing was timed. */
    val phases: List<TurnPhase> = emptyList(),
)
