package ai.galdator.app

import ai.galdator.confidential.ResponseVerification
import ai.galdator.inference.LocalTurnStats
import ai.galdator.inference.PromptBudget
import ai.galdator.inference.ReasoningEffort
import ai.galdator.inference.ToolCallRecord

import java.util.Locale
import kotlin.math.max

/**
 * Captured request and timing details for one turn; the derived properties below build the card's
 * timing lines from whichever fields are known.
 */
data class LastRequestDebugInfo(
    val providerName: String,
    val modelID: String = "",
    val url: String?,
    val requestHeaders: Map<String, String>?,
    val requestBodyJson: String?,
    val sealedBodyJson: String? = null,
    val responseBody: String?,
    val toolCalls: List<ToolCallRecord>,
    val threadID: String,
    val totalDuration: Double?,
    val timeToFirstToken: Double?,
    /** Wall time spent reasoning before the first content token. Null when the
     *  model didn't emit a separate reasoning channel. */
    val thinkingTime: Double? = null,
    val outputTokens: Int?,
    /** Per-section context-budget accounting built as the turn's prompt was assembled
     *  (see [PromptBudget]). Null when the turn did no prompt assembly. */
    val promptBudget: PromptBudget? = null,
    val isE2EEActive: Boolean,
    val teeVerification: ResponseVerification?,
    /** Raw on-device phase measurements; null on every other backend. Formatted by
     *  [localStatsLine]. */
    val localStats: LocalTurnStats? = null,
    /** Phase waterfall for display and copy. */
    val phasesLine: String? = null,
    /** Local KV cache reuse summary for display and copy. */
    val cacheLine: String? = null,
) {
    /** Wall time spent generating after the first token: total minus
     *  time-to-first-token, floored at zero. Null unless both are known. */
    val generationTime: Double?
        get() = totalDuration?.let { d ->
            timeToFirstToken?.let { t -> max(0.0, d - t) }
        }

    val tokensPerSecond: Double?
        get() {
            val tokens = outputTokens ?: return null
            // Thinking plus generation time, so reasoning tokens count against decode time.
            // Example: 200 tokens, think 2.0s, gen 3.0s gives 40 tok/s.
            val gen = (thinkingTime ?: 0.0) + (generationTime ?: 0.0)
            // Null rather than divide by zero when neither time is known or both are zero.
            return if (gen > 0.0) tokens.toDouble() / gen else null
        }

    /** Per-phase line (decode and prefill tok/s, backend, speculative).
     *  Null off the local path. */
    val localStatsLine: String?
        get() = localStats?.let { stats ->
            listOfNotNull(
                tokensPerSecond?.let { "decode %.0ftok/s".format(Locale.US, it) },
                "prefill %.0ftok/s".format(Locale.US, stats.prefillTokensPerSecond),
                stats.backend + if (stats.speculative) " + speculative" else "",
            ).joinToString(" · ")
        }

    /** Overall tok/s in the first timing line. Null on the local path; the
     *  prefill/decode breakdown stays separate in [localStatsLine]. */
    val firstLineTokensPerSecond: Double?
        get() = if (localStats != null) null else tokensPerSecond

    /**
     * Null, not an empty string, when no part is known. Example: total 12.3, ttft 0.8, 230 tokens
     * gives "12.3s · ttft 0.8s · gen 11.5s · 230tok · 20tok/s".
     */
    val timingLine: String?
        get() = listOfNotNull(
            totalDuration?.let { secs(it) },
            timeToFirstToken?.let { "ttft ${secs(it)}" },
            thinkingTime?.let { "think ${secs(it)}" },
            generationTime?.let { "gen ${secs(it)}" },
            outputTokens?.let { "${it}tok" },
            firstLineTokensPerSecond?.let { "%.0ftok/s".format(Locale.US, it) },
        ).takeIf { it.isNotEmpty() }?.joinToString(" · ")

    /**
     * The per-request reasoning effort actually sent, for the card's timing
     * line. Reads the captured request body and falls back to the request's
     * `thinking` header. Null when no effort was signalled.
     */
    val effortLevel: String?
        get() = ReasoningEffort.sentLevel(requestBodyJson)
            ?: requestHeaders?.get("thinking")?.let { "thinking $it" }

    /**
     * Each part may be missing on its own; null only when all three are.
     */
    val cardTimingLine: String?
        get() = listOfNotNull(timingLine, effortLevel, cacheLine)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" · ")

    /**
     * Locale.US keeps a dot decimal separator whatever the device locale.
     */
    private fun secs(d: Double) = "%.1fs".format(Locale.US, d)
}
