package ai.galdator.inference

import java.time.Duration
import java.time.Instant

/**
 * One timestamped milestone of a turn: when it ended, the model round it belongs to, and the
 * figures known for it (a tool round's duration and result size, a response's prompt tokens).
 */
data class TurnPhase(
    val kind: Kind,
    val endedAt: Instant,
    /** The model round, 1-based; null for phases of the whole send (gate, done, verified). */
    val round: Int? = null,
    val durationMilliseconds: Long? = null,
    val bytes: Int? = null,
    val tokens: Int? = null,
    /** Prompt tokens the provider reported for this round's response. */
    val promptTokens: Int? = null,
    /** Of [promptTokens], those the provider read from its prompt cache. */
    val cacheReadTokens: Int? = null,
) {
    enum class Kind(val label: String) {
        GATE("gate"),
        SENT("sent"),
        RESPONSE("response"),
        FIRST_TOKEN("first token"),
        FIRST_ANSWER("first answer"),
        TOOL("tool"),
        DONE("done"),
        VERIFIED("verified"),
    }

    companion object {
        /** Tokens for [bytes] of text, at the four characters a token the budgets use. */
        fun tokenEstimate(bytes: Int): Int = (bytes + 3) / 4

        /**
         * The waterfall from [start]: each phase as its label, round and offset, in the order
         * given, e.g. "sent#1 +12ms · response#1 +840ms (prompt 1200tok) · tool#1 +2100ms (1.2s, 4096B ~1024tok) · done +3300ms".
         */
        fun line(start: Instant, phases: List<TurnPhase>): String =
            phases.joinToString(" · ") { phase ->
                val figures = listOfNotNull(
                    phase.durationMilliseconds?.let { "%.1fs".format(java.util.Locale.US, it / 1000.0) },
                    phase.bytes?.let { "${it}B" },
                    phase.tokens?.let { "~${it}tok" },
                    phase.promptTokens?.let { "prompt ${it}tok" },
                    phase.cacheReadTokens?.let { "cached ${it}tok" },
                )
                phase.kind.label +
                    (phase.round?.let { "#$it" } ?: "") +
                    " +${Duration.between(start, phase.endedAt).toMillis()}ms" +
                    (if (figures.isEmpty()) "" else figures.joinToString(", ", " (", ")"))
            }

        /**
         * How a send's cached-prompt figure reads: nothing is reported on the phone or through a
         * sealed body, gateways with a sticky session header report a count whenever their
         * prompt cache is hit, and any other server is shown only when it gives a figure.
         */
        fun cacheReporting(host: String?, onDevice: Boolean, sealed: Boolean): CacheReporting = when {
            onDevice || sealed || host == null -> CacheReporting.MISSING_IS_UNREPORTED
            SessionAffinity.header("https://$host/") != null -> CacheReporting.MISSING_IS_ZERO
            else -> CacheReporting.FIGURE_ONLY
        }

        /**
         * The prompt-cache reuse of a send, summed over the rounds whose response reported prompt
         * tokens: "cache 800/1200tok (67%)". A later message of a thread that read nothing from
         * the cache is marked a miss; null when no round reported prompt tokens, or when no
         * figure came and [reporting] does not say what a missing one means.
         */
        fun cacheLine(phases: List<TurnPhase>, firstMessage: Boolean, reporting: CacheReporting): String? {
            val responses = phases.filter { it.kind == Kind.RESPONSE && it.promptTokens != null }
            if (responses.isEmpty()) return null
            val read = responses.map {
                it.cacheReadTokens ?: if (reporting == CacheReporting.MISSING_IS_ZERO) 0 else null
            }
            if (read.all { it == null }) {
                return if (reporting == CacheReporting.MISSING_IS_UNREPORTED) "cache unreported" else null
            }
            val prompt = responses.sumOf { it.promptTokens ?: 0 }
            val cached = read.sumOf { it ?: 0 }
            val percent = if (prompt > 0) " (${cached * 100 / prompt}%)" else ""
            return "cache $cached/${prompt}tok$percent" + if (cached == 0 && !firstMessage) " miss" else ""
        }
    }
}
