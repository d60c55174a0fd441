package ai.galdator.inference

/**
 * the outcome of a benchmark run against the on-device model.
 *
 * properties:
 * - [timeToFirstTokenSeconds] — time until the first token, in seconds.
 * - [prefillTokens] — prompt tokens processed.
 * - [decodeTokens] — generated tokens.
 * - [prefillTokensPerSecond] — prefill rate.
 * - [decodeTokensPerSecond] — decode rate.
 */
data class LocalBenchmark(
    val timeToFirstTokenSeconds: Double,
    val prefillTokens: Int,
    val decodeTokens: Int,
    val prefillTokensPerSecond: Double,
    val decodeTokensPerSecond: Double,
)
